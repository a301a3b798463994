package org.galvivo.foundation.apphost;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityThreadTest {

    @Before
    public void setUp() {
        AppHost.mainSyncContext = null;
        AppHost.unitySyncContext = null;
    }

    /** Starts a thread with a Looper and calls AppHost.run() on it. */
    private static HandlerThread runOnLooperThread(String name) throws InterruptedException {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        CountDownLatch ran = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(() -> {
            AppHost.run();
            ran.countDown();
        });
        assertTrue(ran.await(5, SECONDS));
        return thread;
    }

    @Test
    public void runSetsUpOnceOnALooperThread() throws InterruptedException {
        assertFalse(AppHost.isRunning());
        runOnLooperThread("Unity");
        assertTrue(AppHost.isRunning());
        assertNotNull(AppHost.getMainSyncContext());
        SynchronizationContext unityContext = AppHost.getUnitySyncContext();
        runOnLooperThread("Other");
        assertSame(unityContext, AppHost.getUnitySyncContext());
    }
}
