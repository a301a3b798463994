package org.galvivo.foundation.apphost;

import android.app.Application;

/**
 * Initializes AppHost when the application starts: sets the application, turns Unity player mode on,
 * and creates and registers the activity lifecycle dispatcher.
 */
public class AppHostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppHost.application = this;
        AppHost.unityPlayerMode = true;
        AppHost.lifecycleDispatcher = new ActivityLifecycleDispatcher(this);
        registerActivityLifecycleCallbacks(AppHost.lifecycleDispatcher);
    }
}
