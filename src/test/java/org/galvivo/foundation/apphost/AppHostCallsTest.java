/*
 * Exercises the AppHost calls that act through the current activity: permission checks and
 * requests, activity starts with or without a result, the settings screen, request-code
 * allocation, the encoded public key and the checked wrappers. Each test first clears the current
 * activity and resets the request-code counter, and most then launch the Unity activity so AppHost
 * has an activity to start from. A request leaves that activity as a ProxyActivity start, which
 * nextProxy turns into a real proxy. The result is fed back to the proxy and recorded as a string
 * in results. With no activity launched, listeners are answered at once instead.
 */
package org.galvivo.foundation.apphost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppHostCallsTest {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private final List<String> results = new ArrayList<>();
    /**
     * Records the request code, the number of permissions and the first two grant results, so it
     * needs arrays of at least two grants, as PERMISSIONS gives. Code 1024 with GRANTED and DENIED
     * records "1024:2:0,-1".
     */
    private final PermissionsResultListener permissionsListener =
            (code, permissions, grants) -> results.add(code + ":" + permissions.length + ":" + grants[0] + "," + grants[1]);
    private final ActivityResultListener resultListener = (code, resultCode, data) -> results.add(code + ":" + resultCode);
    private Activity activity;

    @Before
    public void setUp() {
        // Clearing the current activity keeps an activity left over from an earlier test from
        // being used. launch() sets a fresh one when a test needs it.
        AppHost.setCurrentActivity(null);
        // Resetting the counter makes generated codes predictable: the first automatic request
        // code in each test is 1024.
        AppHost.requestCodeCounter.set(1024);
    }

    private void launch() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Starts the ProxyActivity that the launch activity asked for, as Android would. */
    private ProxyActivity nextProxy() {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start.
        // Building the proxy from that intent lets its onCreate make the request.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    @Test
    public void publicKeyPartsAreJoinedByIndex() {
        AppHost.setEncodedApplicationPublicKey("0201030002abcde");
        assertEquals("deabc", AppHost.getApplicationPublicKey());
        AppHost.setEncodedApplicationPublicKey(null);
        assertNull(AppHost.getApplicationPublicKey());
        // A null value, an altered value and a shortened value each make the getter return null
        // instead of a key.
        AppHost.setEncodedApplicationPublicKey("02x1030002abcde");
        assertNull(AppHost.getApplicationPublicKey());
        AppHost.setEncodedApplicationPublicKey("0201030002ab");
        assertNull(AppHost.getApplicationPublicKey());
    }

    @Test
    public void requestCodesCountUpFrom1024() {
        assertEquals(1024, AppHost.getUniqueRequestCode());
        assertEquals(1025, AppHost.getUniqueRequestCode());
    }

    @Test
    public void permissionsAreCheckedAndRequestedThroughProxy() {
        // Permission checks work before any activity is launched and follow the application's
        // granted permissions.
        assertEquals(PackageManager.PERMISSION_DENIED, AppHost.checkSelfPermission(Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, AppHost.checkSelfPermission(Manifest.permission.CAMERA));
        assertFalse(AppHost.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));

        launch();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(AppHost.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));

        // The first form takes its code from the counter, giving 1024, and the second uses 7 as
        // given. Their results must arrive in that order.
        for (Runnable request : List.<Runnable>of(
                () -> AppHost.requestPermissions(PERMISSIONS, permissionsListener),
                () -> AppHost.requestPermissions(7, PERMISSIONS, permissionsListener))) {
            request.run();
            ProxyActivity proxy = nextProxy();
            ShadowActivity.PermissionsRequest asked = shadowOf(proxy).getLastRequestedPermission();
            assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
            // Passing back the code the proxy itself requested with routes the result to the
            // stored listener. After that the proxy must be finishing.
            proxy.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
            assertTrue(proxy.isFinishing());
        }
        assertEquals(List.of("1024:2:0,-1", "7:2:0,-1"), results);
    }

    @Test
    public void activityResultsComeBackThroughProxy() {
        launch();
        Intent pick = new Intent(Intent.ACTION_PICK);
        Bundle options = new Bundle();
        // There are four overloads: explicit code 5, counter with options (1024), counter without
        // options (1025), and explicit code 6 with options. RESULT_OK is -1, which gives the
        // expected list.
        for (Runnable start : List.<Runnable>of(
                () -> AppHost.startActivityForResult(pick, 5, resultListener),
                () -> AppHost.startActivityForResult(pick, options, resultListener),
                () -> AppHost.startActivityForResult(pick, resultListener),
                () -> AppHost.startActivityForResult(pick, 6, options, resultListener))) {
            start.run();
            ProxyActivity proxy = nextProxy();
            Intent started = shadowOf(proxy).getNextStartedActivity();
            // The proxy starts the very intent object it was given.
            assertSame(pick, started);
            shadowOf(proxy).receiveResult(started, Activity.RESULT_OK, null);
            assertTrue(proxy.isFinishing());
        }
        assertEquals(List.of("5:-1", "1024:-1", "1025:-1", "6:-1"), results);
    }

    @Test
    public void activitiesStartFromTheCurrentActivity() {
        launch();
        Intent view = new Intent(Intent.ACTION_VIEW);
        AppHost.startActivity(view);
        assertSame(view, shadowOf(activity).getNextStartedActivity());
        AppHost.startActivity(view, new Bundle());
        assertSame(view, shadowOf(activity).getNextStartedActivity());

        AppHost.openApplicationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names the app's own package through a package URI.
        assertEquals(Uri.fromParts("package", "com.fenvator.pipemasters", null), settings.getData());
    }

    @Test
    public void withoutActivityListenersAreAnsweredAtOnce() {
        // Nothing was launched in this test. The permission listener gets 255 for both grants and
        // the result listener gets result code 0. AppHost writes one log line per call, three in
        // all, and starts no activity.
        AppHost.requestPermissions(3, PERMISSIONS, permissionsListener);
        AppHost.startActivityForResult(new Intent(Intent.ACTION_PICK), 4, resultListener);
        AppHost.startActivity(new Intent(Intent.ACTION_VIEW));
        assertEquals(List.of("3:2:255,255", "4:0"), results);
        assertEquals(3, ShadowLog.getLogsForTag(AppHost.class.getName()).size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void checkedWrappersLogAndDropNullIntents() {
        launch();
        // Each of the five wrappers gets a null intent. Each must log once under the logger stub's
        // tag, start nothing and leave the listener uncalled.
        AppHost.checkedActivityStartActivity(activity, null, null);
        AppHost.checkedStartActivityForResult(null, 1, null, resultListener);
        AppHost.checkedStartActivity(null);
        AppHost.checkedStartActivity(null, null);
        AppHost.checkedProxyStartActivityForResult(activity, null, 1, null, resultListener);

        assertEquals(5, ShadowLog.getLogsForTag("SafeDK").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(results.isEmpty());
    }
}
