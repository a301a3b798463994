package org.galvivo.foundation.apphost;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs actions on the thread of a given Looper.
 */
public final class SynchronizationContext {

    private final Handler handler; /* the handler bound to the looper */

    /**
     * Initializes a new instance.
     *
     * @param looper
     *     The looper whose thread runs the posted actions.
     */
    public SynchronizationContext(Looper looper) {
        handler = new Handler(looper);
    }

    /**
     * Queues the given action on the looper's thread.
     *
     * @param action
     *     An action to run.
     */
    public void post(Runnable action) {
        handler.post(action);
    }
}
