/*
 * Holds process-wide static state shared with ActivityLifecycleDispatcher and ProxyActivity: the
 * Application, the lifecycle dispatcher, a weak reference to the current activity, synchronization
 * contexts for the main and Unity threads, and an encoded public key. isInitialized reports
 * whether the application is set, and run, which requires it, must be called on a thread that has
 * a Looper because that Looper becomes the Unity context. Once run has completed,
 * invokeUnityCallback and postToUnityThread post work through the Unity context. Activity starts
 * and permission requests go through the current activity and ProxyActivity; when no activity
 * exists they log and report a cancelled or filled-in result straight to the listener. The checked
 * wrappers log each call through Logger.d and drop null intents before forwarding.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.galvivo.foundation.Log;
import org.galvivo.foundation.callbacks.UnityBooleanCallback;
import org.galvivo.foundation.callbacks.UnityInt32Callback;
import org.galvivo.foundation.callbacks.UnityJsonCallback;
import org.galvivo.foundation.callbacks.UnityStringCallback;
import org.galvivo.foundation.callbacks.UnityVoidCallback;

/**
 * Represents a platform-specific application host.
 */
public final class AppHost {

    /**
     * When false, unitySendMessage only logs and does not reach the Unity player.
     */
    public static boolean unityPlayerMode; /* a flag to indicate whether this platform runs using unity player runtime */
    /**
     * Begins at 1024 and is incremented atomically, so concurrent callers receive distinct codes:
     * 1024, 1025, 1026 and so on.
     */
    public static AtomicInteger requestCodeCounter = new AtomicInteger(1024); /* a generator of unique request codes */
    public static Application application; /* refers to the application */
    public static ActivityLifecycleDispatcher lifecycleDispatcher; /* the main activity lifecycle dispatcher */
    /**
     * Weak so this static field does not keep the activity alive; get can return null after
     * collection even if the field was never cleared.
     */
    public static WeakReference<Activity> currentActivity; /* the main activity */
    /**
     * Null until run assigns it; every Unity callback helper dereferences it.
     */
    public static SynchronizationContext unitySyncContext; /* the Unity player synchronization context */
    public static SynchronizationContext mainSyncContext; /* the main thread synchronization context */
    public static String encodedPublicKey; /* the encoded application public key */

    /**
     * A static initializer.
     */
    static {
        // Explicitly null, matching the defaults, until run and setEncodedApplicationPublicKey
        // assign them.
        unitySyncContext = null;
        mainSyncContext = null;
        encodedPublicKey = null;
    }

    /**
     * Returns a reference to the current activity.
     *
     * @return
     *     An instance of {@link Activity} or {@code null}.
     */
    public static Activity getCurrentActivity() {
        // Null either when no activity was set or when the referenced activity has been collected.
        if (currentActivity != null)
            return currentActivity.get();
        return null;
    }

    /**
     * Sets a reference to the current activity.
     *
     * @param activity
     *     An instance of {@link Activity}.
     *     Specify {@code null} to remove the existing reference.
     */
    public static void setCurrentActivity(Activity activity) {
        // A new WeakReference wraps each activity; null clears the field rather than wrapping
        // null.
        if (activity == null)
            currentActivity = null;
        else currentActivity = new WeakReference<>(activity);
    }

    /**
     * Returns an activity lifecycle dispatcher.
     *
     * @return
     *     An instance of {@link ActivityLifecycleDispatcher}.
     *     If this class was not initialized yet, then {@code null}.
     */
    public static ActivityLifecycleDispatcher getActivityLifecycleDispatcher() {
        return lifecycleDispatcher;
    }

    /**
     * Returns a reference to the application context.
     *
     * @return
     *     An instance of {@link Context}.
     */
    public static Context getApplicationContext() {
        // Requires initialization, because application is dereferenced directly.
        return application.getApplicationContext();
    }

    /**
     * Returns a public key of the current application that can be used for licensing or other purposes.
     *
     * @return
     *     The public key in Base64 string format.
     */
    public static String getApplicationPublicKey() {

        /* make sure a public key is set */
        if ((encodedPublicKey == null) || encodedPublicKey.isEmpty()) {
            // A null or empty key yields null with only a debug log.
            Log.d("org.galvivo.foundation.apphost.AppHost", "There is no application public key.");
            return null;
        }

        /* construct the decoded public key */
        try {

            /* parse the encoded public key:
               {key_parts_count:2_bytes}{key_part_index:2_bytes}{key_part_size:2_bytes}...{key_part:N_bytes}... */
            int count = Integer.parseInt(encodedPublicKey.substring(0, 2));
            // The count comes from the first two characters, so the header area is two digits plus
            // four per part.
            int[] indices = new int[count + 1];
            String[] parts = new String[count];
            // Example: count 2 gives offset 2*4+2 = 10, so part data starts right after the two
            // four-character headers.
            int offset = count * 4 + 2; /* the parts follow all headers */
            for (int i = 0; i < count; i++) {
                // Each header has a two-digit target index followed by a two-digit size. Example:
                // encoded "02" "0103" "0002" "abc" "de" reads index 1 size 3 giving "abc" from
                // offset 10, then index 0 size 2 giving "de" from offset 13.
                int header = i * 4 + 2;
                int index = Integer.parseInt(encodedPublicKey.substring(header, header + 2));
                indices[i] = index;
                int partSize = Integer.parseInt(encodedPublicKey.substring(header + 2, header + 4));
                String part = encodedPublicKey.substring(offset, offset + partSize);
                offset = offset + partSize;
                // Parts are stored by their declared index, not by reading order, so the example
                // above places "de" at 0 and "abc" at 1.
                parts[index] = part;
            }

            /* build the key */
            StringBuilder builder = new StringBuilder();
            // Joins in index order, so the example yields "deabc".
            for (int i = 0; i < count; i++)
                builder.append(parts[i]);
            String decodedPublicKey = builder.toString();
            return decodedPublicKey;

        } catch (Throwable error) {
            Log.e("org.galvivo.foundation.apphost.AppHost", "Failed to get the application public key.");
            return null;
        }
    }

    public static SynchronizationContext getMainSyncContext() {
        return mainSyncContext;
    }

    /**
     * Returns a package name of the current application.
     *
     * @return
     *     The package name.
     */
    public static String getPackageName() {
        return application.getPackageName();
    }

    /**
     * Returns a unique request code that can be used for negotiating with permissions.
     *
     * @return
     *     The unique request code.
     */
    public static int getUniqueRequestCode() {
        // Returns the current value, then increments it.
        return requestCodeCounter.getAndIncrement();
    }

    public static SynchronizationContext getUnitySyncContext() {
        return unitySyncContext;
    }

    /**
     * Invokes the given callback.
     *
     * @param callback
     *     An callback to invoke.
     * @param value
     *     A value to pass to the callback.
     */
    public static void invokeUnityCallback(final UnityBooleanCallback callback, final boolean value) {
        if (callback == null)
            return;
        // Needs run to have set the Unity context; the callback runs later on the Unity thread,
        // not on the caller's thread.
        getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(value);
            }
        });
    }

    /**
     * Invokes the given callback.
     *
     * @param callback
     *     An callback to invoke.
     * @param value
     *     A value to pass to the callback.
     */
    public static void invokeUnityCallback(final UnityInt32Callback callback, final int value) {
        if (callback == null)
            return;
        getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(value);
            }
        });
    }

    /**
     * Invokes the given callback.
     *
     * @param callback
     *     An callback to invoke.
     * @param value
     *     A value to pass to the callback in the JSON format.
     */
    public static void invokeUnityCallback(final UnityJsonCallback callback, final JsonObject value) {
        if (callback == null)
            return;
        getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                // A null object becomes an empty string, so the callback never receives null.
                callback.onComplete(value != null ? value.toString() : "");
            }
        });
    }

    /**
     * Invokes the given callback.
     *
     * @param callback
     *     An callback to invoke.
     * @param value
     *     A value to pass to the callback.
     */
    public static void invokeUnityCallback(final UnityStringCallback callback, final String value) {
        if (callback == null)
            return;
        getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                // Null is replaced by an empty string before reaching the callback.
                callback.onComplete(value != null ? value : "");
            }
        });
    }

    /**
     * Invokes the given callback.
     *
     * @param callback
     *     An callback to invoke.
     */
    public static void invokeUnityCallback(final UnityVoidCallback callback) {
        if (callback == null)
            return;
        getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }

    /**
     * Determines whether this class was initialized or not.
     *
     * @return
     *     The value indicating whether this class was initialized (true) or not (false).
     */
    public static boolean isInitialized() {
        return application != null;
    }

    /**
     * Determines whether this application host is running or not.
     *
     * @return
     *     {@code true} if this application host runs; otherwise {@code false}.
     */
    public static boolean isRunning() {
        // True once run has set both synchronization contexts.
        return (mainSyncContext != null) && (unitySyncContext != null);
    }

    /**
     * Returns a flag to indicate whether this platform runs using unity player runtime.
     *
     * @return
     *     {@code true} if this platform uses unity player; otherwise {@code false}.
     */
    public static boolean isUnityPlayer() {
        return unityPlayerMode;
    }

    /**
     * Opens the application settings activity.
     */
    public static void openApplicationSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a URI of the form package:<name> that points the settings screen at this
        // application.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        checkedStartActivity(intent);
    }

    /**
     * Posts the given action to the Unity player thread.
     *
     * @param action
     *     An action to post.
     */
    public static void postToUnityThread(final Runnable action) {
        if (action == null)
            return;
        // A null action is ignored; otherwise it is queued on the Unity thread's looper through
        // the context set by run.
        getUnitySyncContext().post(action);
    }

    /**
     * Checks whether the given permission has been granted to the application.
     *
     * @param permission
     *     The name of permission (for example, android.Manifest.permission.BODY_SENSORS).
     * @return
     *     Either PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    public static int checkSelfPermission(String permission) {
        // Delegates to the application context, so no activity is needed.
        return getApplicationContext().checkSelfPermission(permission);
    }

    /**
     * Requests permissions to be granted to this application.
     *
     * @param requestCode
     *     The request code to use when launching the permission activity.
     * @param permissions
     *     The requested permissions.
     * @param listener
     *     The requested permissions results listener.
     */
    public static void requestPermissions(int requestCode, String[] permissions, PermissionsResultListener listener) {

        /* get current activity */
        Activity activity = getCurrentActivity();
        // Without an activity the listener is answered synchronously on the calling thread, with
        // every entry of a results array the same length as permissions set to 255.
        if (activity == null) {
            Log.e("org.galvivo.foundation.apphost.AppHost", "Unable to request permissions because main activity doesn't exist.");
            if (listener != null) {
                int[] results = new int[permissions.length];
                Arrays.fill(results, 255);
                listener.onRequestPermissionsResult(requestCode, permissions, results);
            }
            return;
        }

        /* start the permission activity */
        ProxyActivity.requestPermissions(activity, requestCode, permissions, listener);
    }

    /**
     * Requests permissions to be granted to this application.
     *
     * @param permissions
     *     The requested permissions.
     * @param listener
     *     The requested permissions results listener.
     */
    public static void requestPermissions(String[] permissions, PermissionsResultListener listener) {
        // Generates the next counter value so the caller need not choose a request code.
        requestPermissions(getUniqueRequestCode(), permissions, listener);
    }

    /**
     * Runs the current application host.
     */
    public static void run() {

        /* check already running */
        if (isRunning())
            return;

        /* check if initialized */
        if (!isInitialized())
            throw new RuntimeException("Failed to run AppHost. It should first be initialized.");

        /* determine main and unity threads. */
        Looper mainLooper = Looper.getMainLooper();
        // myLooper belongs to the calling thread; it is null on a thread without a Looper, and if
        // run is called on the main thread both contexts share the main looper.
        Looper unityLooper = Looper.myLooper();
        if ((mainLooper == null) || (unityLooper == null))
            throw new RuntimeException("Failed to run AppHost. Main looper or Unity looper has not been defined.");

        /* initialize additional dependencies */
        mainSyncContext = new SynchronizationContext(mainLooper);
        unitySyncContext = new SynchronizationContext(unityLooper);
    }

    /**
     * Logs the call and starts an activity from the given activity, if the intent is set.
     */
    public static void checkedActivityStartActivity(Activity activity, Intent intent, Bundle options) {
        // Logs before the null check, so a dropped null intent still leaves a log line.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
        if (intent == null)
            return;
        activity.startActivity(intent, options);
    }

    /**
     * Logs the call and starts an activity for a result, if the intent is set.
     */
    public static void checkedStartActivityForResult(Intent intent, int requestCode, Bundle options, ActivityResultListener listener) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/apphost/AppHost;->startActivityForResult(Landroid/content/Intent;ILandroid/os/Bundle;Lorg/galvivo/foundation/apphost/ActivityResultListener;)V");
        if (intent == null)
            return;
        // Forwards to the four-argument startActivityForResult, which checks for a current
        // activity.
        startActivityForResult(intent, requestCode, options, listener);
    }

    /**
     * Logs the call and starts an activity, if the intent is set.
     */
    public static void checkedStartActivity(Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/apphost/AppHost;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        // startActivity(intent) comes back through checkedStartActivity(intent, null), then
        // startActivity(intent, options) and checkedActivityStartActivity, so one start through
        // this overload writes three log lines.
        startActivity(intent);
    }

    /**
     * Logs the call and starts an activity with options, if the intent is set.
     */
    public static void checkedStartActivity(Intent intent, Bundle options) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/apphost/AppHost;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
        if (intent == null)
            return;
        // Passes to the overload that looks up the current activity and logs an error if none
        // exists.
        startActivity(intent, options);
    }

    /**
     * Logs the call and starts the proxy activity for a result, if the intent is set.
     */
    public static void checkedProxyStartActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options, ActivityResultListener listener) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/apphost/ProxyActivity;->startActivityForResult(Landroid/app/Activity;Landroid/content/Intent;ILandroid/os/Bundle;Lorg/galvivo/foundation/apphost/ActivityResultListener;)V");
        if (intent == null)
            return;
        // ProxyActivity handles the launch from the given activity and delivers the result to the
        // listener.
        ProxyActivity.startActivityForResult(activity, intent, requestCode, options, listener);
    }

    /**
     * Sets the encoded application public key.
     *
     * @param key
     *     The public key that should be set.
     */
    public static void setEncodedApplicationPublicKey(String key) {
        // Stored unchanged; getApplicationPublicKey decodes it again on every call.
        encodedPublicKey = key;
    }

    /**
     * Gets whether you should show UI with rationale for requesting a permission.
     *
     * @param permission
     *     A permission your app wants to request.
     * @return
     *     {@code true} if you should show an explanation; otherwise {@code false}.
     */
    public static boolean shouldShowRequestPermissionRationale(String permission) {
        Activity activity = getCurrentActivity();
        // Reports false when there is no current activity instead of failing.
        return (activity != null) && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Starts an activity with the given intent.
     *
     * @param intent
     *     An intent.
     */
    public static void startActivity(Intent intent) {
        checkedStartActivity(intent, null);
    }

    /**
     * Starts an activity with the given intent.
     *
     * @param intent
     *     An intent.
     * @param options
     *     Additional options for how the Activity should be started.
     */
    public static void startActivity(Intent intent, Bundle options) {
        Activity activity = getCurrentActivity();
        // Without an activity the intent is dropped with an error log and no callback.
        if (activity != null)
            checkedActivityStartActivity(activity, intent, options);
        else Log.e("org.galvivo.foundation.apphost.AppHost", "Unable to start new activity because main activity doesn't exist.");
    }

    /**
     * Starts an activity with the given intent that should have a result delivered to a callback.
     *
     * @param intent
     *     An intent.
     * @param requestCode
     *     The request code to use when launching the activity.
     * @param listener
     *     An activity result listener.
     */
    public static void startActivityForResult(Intent intent, int requestCode, ActivityResultListener listener) {
        // Runs through the checked wrapper, which logs and drops null intents before reaching the
        // four-argument overload.
        checkedStartActivityForResult(intent, requestCode, null, listener);
    }

    /**
     * Starts an activity with the given intent that should have a result delivered to a callback.
     *
     * @param intent
     *     An intent.
     * @param options
     *     Additional options for how the activity should be started.
     * @param listener
     *     An activity result listener.
     */
    public static void startActivityForResult(Intent intent, Bundle options, ActivityResultListener listener) {
        // A fresh request code is drawn from the shared counter.
        checkedStartActivityForResult(intent, getUniqueRequestCode(), options, listener);
    }

    /**
     * Starts an activity with the given intent that should have a result delivered to a callback.
     *
     * @param intent
     *     An intent.
     * @param listener
     *     An activity result listener.
     */
    public static void startActivityForResult(Intent intent, ActivityResultListener listener) {
        // Same as above but without start options.
        checkedStartActivityForResult(intent, getUniqueRequestCode(), null, listener);
    }

    /**
     * Starts an activity with the given intent that should have a result delivered to a callback.
     *
     * @param intent
     *     An intent.
     * @param requestCode
     *     The request code to use when launching the activity.
     * @param options
     *     Additional options for how the activity should be started.
     * @param listener
     *     An activity result listener.
     */
    public static void startActivityForResult(Intent intent, int requestCode, Bundle options, ActivityResultListener listener) {

        /* get current activity */
        Activity activity = getCurrentActivity();
        // Without an activity the listener receives RESULT_CANCELED with null data synchronously,
        // on the calling thread.
        if (activity == null) {
            Log.e("org.galvivo.foundation.apphost.AppHost", "Unable to start new activity because main activity doesn't exist.");
            if (listener != null)
                listener.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }

        /* start the proxy activity */
        checkedProxyStartActivityForResult(activity, intent, requestCode, options, listener);
    }

    /**
     * Calls a public function in a C# script.
     *
     * @param gameObject
     *     A name of the game object in the Unity-player project.
     * @param method
     *     A name of public function.
     */
    public static void unitySendMessage(String gameObject, String method) {
        unitySendMessage(gameObject, method, null);
    }

    /**
     * Calls a public function in a C# script.
     *
     * @param gameObject
     *     A name of the game object in the Unity-player project.
     * @param method
     *     A name of public function.
     * @param message
     *     A message to pass to the function.
     */
    public static void unitySendMessage(String gameObject, String method, String message) {
        // A null message becomes an empty string before both logging and sending.
        if (message == null)
            message = "";
        Log.d("org.galvivo.foundation.apphost.AppHost", "Call '%s.%s(\"%s\")'", gameObject, method, message);
        // The call is logged even when not running under the Unity player, and then nothing is
        // sent.
        if (!isUnityPlayer())
            return;
        // Passes the game object name, method name and message to UnityPlayer.UnitySendMessage.
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }

    /**
     * Registers the given activity lifecycle listener without replaying the current activity state.
     *
     * @param listener
     *     An instance of {@link ActivityLifecycleListener}.
     */
    public void addActivityLifecycleListener(ActivityLifecycleListener listener) {
        // Instance methods that forward to the static dispatcher; they need an AppHost instance
        // and a non-null lifecycleDispatcher.
        lifecycleDispatcher.addActivityLifecycleListener(listener);
    }

    /**
     * Registers the given activity lifecycle listener. Optionally replays the current activity state.
     *
     * @param listener
     *     An instance of {@link ActivityLifecycleListener}.
     * @param replayState
     *     {@code true} if current activity state must be replayed; otherwise {@code false}.
     */
    public void addActivityLifecycleListener(ActivityLifecycleListener listener, boolean replayState) {
        // replayState is forwarded unchanged, but it is dropped if the dispatcher is broadcasting
        // at that moment.
        lifecycleDispatcher.addActivityLifecycleListener(listener, replayState);
    }

    /**
     * Unregisters the given lifecycle listener.
     *
     * @param listener
     *     An instance of {@link ActivityLifecycleListener}.
     */
    public void removeActivityLifecycleListener(ActivityLifecycleListener listener) {
        // Removes without replaying teardown stages on the listener.
        lifecycleDispatcher.removeActivityLifecycleListener(listener);
    }

    /**
     * Unregisters the given lifecycle listener. Optionally replays the current activity state.
     *
     * @param listener
     *     An instance of {@link ActivityLifecycleListener}.
     * @param replayState
     *     {@code true} if current activity state must be replayed; otherwise {@code false}.
     */
    public void removeActivityLifecycleListener(ActivityLifecycleListener listener, boolean replayState) {
        // With replayState the dispatcher sends the teardown stages the current state has not
        // reached yet.
        lifecycleDispatcher.removeActivityLifecycleListener(listener, replayState);
    }
}
