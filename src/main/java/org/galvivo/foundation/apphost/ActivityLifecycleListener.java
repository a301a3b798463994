package org.galvivo.foundation.apphost;

/**
 * Receives the lifecycle stages of the launch activity from {@link ActivityLifecycleDispatcher}.
 */
public interface ActivityLifecycleListener {

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
