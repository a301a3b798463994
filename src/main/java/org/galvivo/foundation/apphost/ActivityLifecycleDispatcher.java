/*
 * Filters Android activity lifecycle callbacks down to the package's launch activity and
 * rebroadcasts them to registered ActivityLifecycleListener objects, keeping the latest stage as
 * one of the ACTIVITY_STATE_* constants. Each callback records the new state, raises the
 * dispatching flag, calls every listener, then lowers the flag and applies any registrations
 * queued meanwhile. Create, start and resume go to listeners in registration order; pause, stop
 * and destroy go in reverse order. Create and destroy also set and clear the current activity held
 * by AppHost. All mutation happens while holding this instance's monitor.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.galvivo.foundation.Log;

/**
 * Performs dispatching of activity lifecycle messages to registered listeners.
 */
public class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Defines no state.
     */
    public static final int ACTIVITY_STATE_NONE = 0;

    /**
     * Defines activity's create state.
     */
    public static final int ACTIVITY_STATE_CREATED = 1;

    /**
     * Defines activity's start state.
     */
    public static final int ACTIVITY_STATE_STARTED = 2;

    /**
     * Defines activity's resume state.
     */
    public static final int ACTIVITY_STATE_RESUMED = 3;

    /**
     * Defines activity's pause state.
     */
    public static final int ACTIVITY_STATE_PAUSED = 4;

    /**
     * Defines activity's stop state.
     */
    public static final int ACTIVITY_STATE_STOPPED = 5;

    /**
     * Defines activity's destruction state.
     */
    public static final int ACTIVITY_STATE_DESTROYED = 6;

    public final String tag = ActivityLifecycleDispatcher.class.getName(); /* the tag for logging */
    /**
     * Stays null when the launch intent cannot be resolved; isLaunchActivity then rejects every
     * activity, so no event is ever dispatched.
     */
    public String launchActivityName; /* a name of the activity for which to dispatch events */
    /**
     * Starts at ACTIVITY_STATE_NONE and changes only inside the launch activity's callbacks; it
     * drives replay in the add and remove methods.
     */
    public int state; /* current activity state */
    /**
     * True only while a broadcast loop runs; add and remove check it to decide whether to queue
     * instead of touching the list being iterated.
     */
    public boolean dispatching; /* the value indicating whether events are being dispatched */
    public List<ActivityLifecycleListener> listeners; /* the registered listeners */
    /**
     * Filled only while dispatching and drained by applyPendingChanges; queued entries lose any
     * replay request.
     */
    public List<ActivityLifecycleListener> pendingAdds; /* listeners pending addition */
    public List<ActivityLifecycleListener> pendingRemoves; /* listeners pending removal */

    /**
     * Initializes a new instance.
     *
     * @param context
     *     The current context.
     */
    public ActivityLifecycleDispatcher(Context context) {

        launchActivityName = null;
        state = ACTIVITY_STATE_NONE;
        dispatching = false;
        listeners = new ArrayList<>();
        pendingAdds = new ArrayList<>();
        pendingRemoves = new ArrayList<>();

        /* determine a launch activity name */
        String name = null;
        PackageManager packageManager = context.getPackageManager();
        // The class name of the launcher intent's component is later compared against each
        // activity's runtime class name.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if ((intent != null) && (intent.getComponent() != null))
            name = intent.getComponent().getClassName();
        // Only logs; construction still succeeds and the dispatcher simply ignores every activity.
        if (name == null)
            Log.e(tag, "Unable to determine a launch activity.");
        launchActivityName = name;
    }

    /**
     * Applies pending additions and removals to the list of listeners.
     */
    public final void applyPendingChanges() {
        // Callers clear dispatching first, so the add and remove calls below apply directly
        // instead of queuing again; the monitor is reentrant, so calling this from inside the
        // synchronized callbacks is allowed.
        synchronized (this) {

            /* apply pending removals */
            if (pendingRemoves.size() > 0) {
                // Removals run before additions, so a listener both removed and added during one
                // broadcast ends up registered.
                for (ActivityLifecycleListener listener : pendingRemoves)
                    removeActivityLifecycleListener(listener);
                pendingRemoves.clear();
            }

            /* apply pending additions */
            if (pendingAdds.size() > 0) {
                // Goes through the one-argument overload, so no state is replayed on listeners
                // that were queued.
                for (ActivityLifecycleListener listener : pendingAdds)
                    addActivityLifecycleListener(listener);
                pendingAdds.clear();
            }
        }
    }

    /**
     * Determines whether the given activity is a launch one.
     *
     * @param activity
     *     The activity.
     * @return
     *     {@code true} if the given activity is a launch one; otherwise {@code false}.
     */
    public final boolean isLaunchActivity(Activity activity) {
        if (launchActivityName == null)
            return false;
        // Exact name match: a subclass of the launch activity or any other activity of the app is
        // not treated as the launch one.
        return activity.getClass().getName().equals(launchActivityName);
    }

    /**
     * Registers the given listener in this dispatcher.
     * By default, does not replay activity state.
     *
     * @param listener
     *     An instance of {@link ActivityLifecycleListener}.
     */
    public void addActivityLifecycleListener(ActivityLifecycleListener listener) {
        addActivityLifecycleListener(listener, false);
    }

    /**
     * Registers the given listener in this dispatcher.
     * If {@code replayState} is {@code true}, then the current activity state is replayed on the given listener.
     *
     * @param listener
     *     An instance of {@link ActivityLifecycleListener}.
     * @param replayState
     *     {@code true} if current activity state must be replayed; otherwise {@code false}.
     */
    public void addActivityLifecycleListener(ActivityLifecycleListener listener, boolean replayState) {
        // The list allows duplicates, so adding the same listener twice makes it receive every
        // event twice.
        synchronized (this) {

            /* add the listener to pending addition, if events are being dispatched */
            if (dispatching) {
                // The replayState argument is dropped here; the listener is later added without
                // replay.
                pendingAdds.add(listener);
                return;
            }

            /* add the listener */
            listeners.add(listener);

            /* replay the current activity state */
            if (replayState) {
                // Replays the stages reached so far: with state STARTED (2) it calls onCreate and
                // onStart but not onResume; with PAUSED (4) it calls the three forward stages and
                // onPause; with STOPPED (5) also onStop; with DESTROYED (6) onStop and onDestroy.
                if (state >= ACTIVITY_STATE_CREATED)
                    listener.onCreate();
                if (state >= ACTIVITY_STATE_STARTED)
                    listener.onStart();
                if (state >= ACTIVITY_STATE_RESUMED)
                    listener.onResume();
                if (state >= ACTIVITY_STATE_PAUSED)
                    listener.onPause();
                if (state >= ACTIVITY_STATE_STOPPED)
                    listener.onStop();
                if (state >= ACTIVITY_STATE_DESTROYED)
                    listener.onDestroy();
            }
        }
    }

    /**
     * Returns the current activity state.
     *
     * @return One of {@code ACTIVITY_STATE_*} constants.
     */
    public int getCurrentState() {
        // ACTIVITY_STATE_NONE until the launch activity is first created.
        return state;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Callbacks for other activities return before locking and leave state unchanged.
        if (!isLaunchActivity(activity))
            return;
        synchronized (this) {

            /* save the reference to the current activity */
            AppHost.setCurrentActivity(activity);

            /* dispatch this event */
            state = ACTIVITY_STATE_CREATED;
            dispatching = true;
            // The size is read once; additions during the loop are queued, so the list cannot grow
            // while it is walked.
            int count = listeners.size();
            Log.d(tag, "Broadcast onActivityCreated to %d listeners.", count);
            for (int i = 0; i < count; i++)
                listeners.get(i).onCreate();
            dispatching = false;
            applyPendingChanges();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isLaunchActivity(activity))
            return;
        synchronized (this) {

            /* dispatch this event */
            state = ACTIVITY_STATE_DESTROYED;
            dispatching = true;
            int count = listeners.size();
            Log.d(tag, "Broadcast onActivityDestroyed to %d listeners.", count);
            // Reverse order makes teardown mirror setup: the last registered listener is destroyed
            // first.
            for (int i = count - 1; i >= 0; i--)
                listeners.get(i).onDestroy();
            dispatching = false;
            applyPendingChanges();

            /* remove the reference to the current activity */
            AppHost.setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isLaunchActivity(activity))
            return;
        synchronized (this) {

            /* dispatch this event */
            state = ACTIVITY_STATE_PAUSED;
            dispatching = true;
            int count = listeners.size();
            Log.d(tag, "Broadcast onActivityPaused to %d listeners.", count);
            for (int i = count - 1; i >= 0; i--)
                listeners.get(i).onPause();
            dispatching = false;
            applyPendingChanges();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isLaunchActivity(activity))
            return;
        synchronized (this) {

            /* dispatch this event */
            state = ACTIVITY_STATE_RESUMED;
            dispatching = true;
            int count = listeners.size();
            Log.d(tag, "Broadcast onActivityResumed to %d listeners.", count);
            for (int i = 0; i < count; i++)
                listeners.get(i).onResume();
            dispatching = false;
            applyPendingChanges();
        }
    }

    /**
     * Instance state saving is not forwarded to listeners.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isLaunchActivity(activity))
            return;
        synchronized (this) {

            /* dispatch this event */
            state = ACTIVITY_STATE_STARTED;
            dispatching = true;
            int count = listeners.size();
            Log.d(tag, "Broadcast onActivityStarted to %d listeners.", count);
            for (int i = 0; i < count; i++)
                listeners.get(i).onStart();
            dispatching = false;
            applyPendingChanges();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isLaunchActivity(activity))
            return;
        synchronized (this) {

            /* dispatch this event */
            state = ACTIVITY_STATE_STOPPED;
            dispatching = true;
            int count = listeners.size();
            Log.d(tag, "Broadcast onActivityStopped to %d listeners.", count);
            for (int i = count - 1; i >= 0; i--)
                listeners.get(i).onStop();
            dispatching = false;
            applyPendingChanges();
        }
    }

    /**
     * Removes the given listener from this dispatcher.
     * By default, does not replay the current activity state.
     *
     * @param listener
     *     An instance of {@link ActivityLifecycleListener}.
     */
    public void removeActivityLifecycleListener(ActivityLifecycleListener listener) {
        removeActivityLifecycleListener(listener, false);
    }

    /**
     * Removes the given listener from this dispatcher.
     * If {@code replayState} is {@code true}, then the current activity state is replayed on the given listener.
     *
     * @param listener
     *     An instance of {@link ActivityLifecycleListener}.
     * @param replayState
     *     {@code true} if current activity state must be replayed; otherwise {@code false}.
     */
    public void removeActivityLifecycleListener(ActivityLifecycleListener listener, boolean replayState) {
        synchronized (this) {

            /* add the listener to pending removal, if events are being dispatched */
            if (dispatching) {
                // As with queued additions, the replay request is lost and the removal is later
                // applied without replay.
                pendingRemoves.add(listener);
                return;
            }

            /* remove the listener */
            listeners.remove(listener);

            /* replay the current activity state */
            if (replayState) {
                // Replays the teardown stages not yet reached: with RESUMED (3) it calls onPause,
                // onStop and onDestroy; with STOPPED (5) only onDestroy; with DESTROYED (6)
                // nothing; with NONE (0) all three even though onCreate was never sent.
                if (state < ACTIVITY_STATE_PAUSED)
                    listener.onPause();
                if (state < ACTIVITY_STATE_STOPPED)
                    listener.onStop();
                if (state < ACTIVITY_STATE_DESTROYED)
                    listener.onDestroy();
            }
        }
    }
}
