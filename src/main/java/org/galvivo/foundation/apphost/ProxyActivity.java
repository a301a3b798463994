/*
 * Requests permissions or starts an activity for a result on behalf of AppHost. Started from the
 * given activity, it makes the request itself, hands what comes back for that request code to the
 * listener and finishes. A listener cannot travel in an Intent, so it is kept here by request code.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Performs permission requests and activity starts whose results go to a listener.
 */
public class ProxyActivity extends Activity {

    public static final String EXTRA_REQUEST_CODE = "org.galvivo.foundation.apphost.REQUEST_CODE";
    public static final String EXTRA_PERMISSIONS = "org.galvivo.foundation.apphost.PERMISSIONS";
    public static final String EXTRA_INTENT = "org.galvivo.foundation.apphost.INTENT";
    public static final String EXTRA_OPTIONS = "org.galvivo.foundation.apphost.OPTIONS";

    public static final Map<Integer, PermissionsResultListener> permissionsListeners = new HashMap<>(); /* by request code */
    public static final Map<Integer, ActivityResultListener> resultListeners = new HashMap<>(); /* by request code */

    /**
     * Requests the given permissions from a proxy activity started from the given activity.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, PermissionsResultListener listener) {
        synchronized (permissionsListeners) {
            permissionsListeners.put(requestCode, listener);
        }
        Intent intent = new Intent(activity, ProxyActivity.class);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivity(intent);
    }

    /**
     * Starts the given intent for a result from a proxy activity started from the given activity.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options, ActivityResultListener listener) {
        synchronized (resultListeners) {
            resultListeners.put(requestCode, listener);
        }
        Intent proxyIntent = new Intent(activity, ProxyActivity.class);
        proxyIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        proxyIntent.putExtra(EXTRA_INTENT, intent);
        proxyIntent.putExtra(EXTRA_OPTIONS, options);
        activity.startActivity(proxyIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* a recreated proxy has made its request already */
        if (savedInstanceState != null)
            return;
        Intent intent = getIntent();
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions != null)
            requestPermissions(permissions, requestCode);
        else startActivityForResult(intent.getParcelableExtra(EXTRA_INTENT), requestCode, intent.getBundleExtra(EXTRA_OPTIONS));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionsResultListener listener;
        synchronized (permissionsListeners) {
            listener = permissionsListeners.remove(requestCode);
        }
        if (listener != null)
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener;
        synchronized (resultListeners) {
            listener = resultListeners.remove(requestCode);
        }
        if (listener != null)
            listener.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
