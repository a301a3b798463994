/*
 * Tests ActivityLifecycleDispatcher both through AppHost and directly. It covers which activity
 * the dispatcher follows and the order in which listeners hear each stage. It also covers the
 * replay of missed stages when a listener is added or removed with the replay flag, and changes to
 * the listener set made from inside a callback. The current state and AppHost's current activity
 * are checked alongside the log.
 */
package org.galvivo.foundation.apphost;

import static org.galvivo.foundation.apphost.ActivityLifecycleDispatcher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleDispatchTest {

    /** Not the launch activity, though a subclass of it. */
    public static class OtherActivity extends UnityPlayerActivity {
    }

    private final StringBuilder log = new StringBuilder();
    private ActivityLifecycleDispatcher dispatcher;

    @Before
    public void setUp() {
        AppHost.setCurrentActivity(null);
        dispatcher = AppHost.getActivityLifecycleDispatcher();
    }

    @Test
    public void stagesGoForwardThenInReverseAndFollowTheLaunchActivityOnly() {
        ActivityLifecycleListener a = new RecordingListener("a", log);
        new AppHost().addActivityLifecycleListener(a);
        dispatcher.addActivityLifecycleListener(new RecordingListener("b", log));
        ActivityLifecycleListener removed = new RecordingListener("c", log);
        dispatcher.addActivityLifecycleListener(removed);
        // Removing c before any activity runs keeps it out of the log entirely.
        new AppHost().removeActivityLifecycleListener(removed);

        // A subclass of the launch activity goes through every stage. It leaves the log, the
        // dispatcher state and the current activity untouched.
        Robolectric.buildActivity(OtherActivity.class).setup().pause().stop().destroy();
        assertEquals("", log.toString());
        assertEquals(ACTIVITY_STATE_NONE, dispatcher.getCurrentState());
        assertNull(AppHost.getCurrentActivity());

        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        assertSame(controller.get(), AppHost.getCurrentActivity());
        controller.start();
        assertEquals(ACTIVITY_STATE_STARTED, dispatcher.getCurrentState());
        controller.resume().pause().stop();
        assertEquals(ACTIVITY_STATE_STOPPED, dispatcher.getCurrentState());
        controller.destroy();

        // Create, start and resume reach listeners in the order they were added. Pause, stop and
        // destroy reach them in reverse, so b hears teardown before a.
        assertEquals("a.create b.create a.start b.start a.resume b.resume"
                + " b.pause a.pause b.stop a.stop b.destroy a.destroy", log.toString());
        assertEquals(ACTIVITY_STATE_DESTROYED, dispatcher.getCurrentState());
        assertNull(AppHost.getCurrentActivity());
    }

    @Test
    public void replayStateOnAddAndRemove() {
        AppHost host = new AppHost();
        ActivityLifecycleListener early = new RecordingListener("early", log);
        // No activity has run yet, so replay on add sends nothing.
        host.addActivityLifecycleListener(early, true);
        assertEquals("", log.toString());
        host.removeActivityLifecycleListener(early);

        Robolectric.buildActivity(UnityPlayerActivity.class).create().start();
        ActivityLifecycleListener late = new RecordingListener("late", log);
        host.addActivityLifecycleListener(late, true);
        // Added after create and start, late has exactly those two stages replayed. Removed with
        // replay, it then gets pause, stop and destroy, pause included even though the activity
        // never resumed.
        assertEquals("late.create late.start", log.toString());

        log.setLength(0);
        host.removeActivityLifecycleListener(late, true);
        assertEquals("late.pause late.stop late.destroy", log.toString());

        Robolectric.buildActivity(UnityPlayerActivity.class).setup().pause();
        log.setLength(0);
        host.addActivityLifecycleListener(new RecordingListener("paused", log), true);
        // An activity left paused makes a new listener replay every stage reached, create through
        // pause.
        assertEquals("paused.create paused.start paused.resume paused.pause", log.toString());
    }

    @Test
    public void changesMadeDuringBroadcastApplyAfterIt() {
        final ActivityLifecycleListener b = new RecordingListener("b", log);
        final ActivityLifecycleListener c = new RecordingListener("c", log);
        // While create is being broadcast, a adds c and removes b, both with replay. The expected
        // log shows b still hears create and c hears no create. From start on, c is in and b is
        // out.
        dispatcher.addActivityLifecycleListener(new RecordingListener("a", log) {
            @Override
            public void onCreate() {
                super.onCreate();
                dispatcher.addActivityLifecycleListener(c, true);
                dispatcher.removeActivityLifecycleListener(b, true);
            }
        });
        dispatcher.addActivityLifecycleListener(b);

        Robolectric.buildActivity(UnityPlayerActivity.class).create().start();

        assertEquals("a.create b.create a.start c.start", log.toString());
    }
}
