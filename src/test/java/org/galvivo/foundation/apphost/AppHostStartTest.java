/*
 * Checks that the application class declared in the manifest has set up AppHost before the test
 * body runs: initialized, application context, package name and Unity player mode. A listener
 * added through an AppHost instance then receives the launch activity's create, start and resume
 * stages in that order.
 */
package org.galvivo.foundation.apphost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenvator.pipemasters.BuildConfig;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHostStartTest {

    @Test
    public void appStartsFromManifestAndListenerGetsLaunchActivityStages() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.isInitialized());
        assertSame(app, AppHost.getApplicationContext());
        assertEquals(BuildConfig.APPLICATION_ID, AppHost.getPackageName());
        assertTrue(AppHost.isUnityPlayer());

        StringBuilder log = new StringBuilder();
        // setup() drives the activity only through create, start and resume, so no pause or later
        // stage appears in the log.
        new AppHost().addActivityLifecycleListener(new RecordingListener("a", log));
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        assertEquals("a.create a.start a.resume", log.toString());
    }
}
