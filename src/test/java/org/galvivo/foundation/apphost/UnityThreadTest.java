/*
 * Tests AppHost.run and the thread handoff it sets up. run must be called on a looper thread after
 * the application has been set, and it keeps the first Unity context it captures. After run,
 * callbacks and posted actions execute on that thread in the order given. The file also checks the
 * log line unitySendMessage writes and that the message reaches the Unity player only in player
 * mode. Each test starts with both sync contexts cleared, so run sets them up again.
 */
package org.galvivo.foundation.apphost;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.galvivo.foundation.callbacks.UnityBooleanCallback;
import org.galvivo.foundation.callbacks.UnityInt32Callback;
import org.galvivo.foundation.callbacks.UnityJsonCallback;
import org.galvivo.foundation.callbacks.UnityStringCallback;
import org.galvivo.foundation.callbacks.UnityVoidCallback;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityThreadTest {

    @Before
    public void setUp() {
        AppHost.mainSyncContext = null;
        AppHost.unitySyncContext = null;
    }

    /** Starts a thread with a Looper and calls AppHost.run() on it. */
    private static HandlerThread runOnLooperThread(String name) throws InterruptedException {
        // run is posted rather than called directly so that it executes on the new thread, which
        // has a looper. The latch makes the helper return only after run has finished.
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
        // A second run from another looper thread keeps the first Unity context, so the thread
        // that calls run first becomes the Unity thread.
        runOnLooperThread("Other");
        assertSame(unityContext, AppHost.getUnitySyncContext());
    }

    @Test
    public void runThrowsWithoutLooperOrInitialization() throws InterruptedException {
        RuntimeException[] thrown = new RuntimeException[1];
        Thread noLooper = new Thread(() -> {
            try {
                // A plain Thread has no looper, so run throws there. The error is captured so it
                // can be checked on the test thread.
                AppHost.run();
            } catch (RuntimeException error) {
                thrown[0] = error;
            }
        });
        noLooper.start();
        noLooper.join();
        assertNotNull(thrown[0]);

        // With the application cleared, run throws and AppHost is left not running.
        AppHost.application = null;
        assertThrows(RuntimeException.class, AppHost::run);
        assertFalse(AppHost.isRunning());
    }

    /** What the callbacks received, each with the thread it arrived on. */
    private final List<String> got = Collections.synchronizedList(new ArrayList<>());

    private void record(Object value) {
        got.add(value + "@" + Thread.currentThread().getName());
    }

    @Test
    public void callbacksAndActionsRunOnTheUnityThread() throws InterruptedException {
        // A null callback and a null action, given before run, must return without throwing.
        AppHost.invokeUnityCallback((UnityVoidCallback) null);
        AppHost.postToUnityThread(null);
        runOnLooperThread("Unity");

        CountDownLatch done = new CountDownLatch(1);
        AppHost.invokeUnityCallback((UnityBooleanCallback) this::record, true);
        AppHost.invokeUnityCallback((UnityInt32Callback) this::record, 7);
        JsonObject json = new JsonObject();
        json.addProperty("k", 1);
        AppHost.invokeUnityCallback((UnityJsonCallback) this::record, json);
        // A null JsonObject and a null String both arrive as an empty string, seen as "@Unity" in
        // the expected list. A JSON object arrives as its compact text.
        AppHost.invokeUnityCallback((UnityJsonCallback) this::record, (JsonObject) null);
        AppHost.invokeUnityCallback((UnityStringCallback) this::record, (String) null);
        AppHost.invokeUnityCallback((UnityVoidCallback) () -> record("void"));
        AppHost.postToUnityThread(() -> record("action"));
        // Posting the latch last relies on the actions running in order on one thread. When it
        // fires, every earlier callback has already been recorded.
        AppHost.postToUnityThread(done::countDown);
        assertTrue(done.await(5, SECONDS));

        assertEquals(List.of("true@Unity", "7@Unity", "{\"k\":1}@Unity", "@Unity", "@Unity", "void@Unity", "action@Unity"), got);
    }

    @Test
    public void unitySendMessageReachesUnityOnlyInPlayerMode() {
        // Without a message argument the message sent is empty, seen as ("") in AppHost's log line
        // and in the stub's.
        AppHost.unitySendMessage("Game", "OnEvent");
        assertEquals("Call 'Game.OnEvent(\"\")'", ShadowLog.getLogsForTag(AppHost.class.getName()).get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.contains("Game.OnEvent(\"\")"));

        // With player mode off, AppHost still logs the call but nothing reaches the Unity stub, so
        // that stub's count stays at 1.
        AppHost.unityPlayerMode = false;
        AppHost.unitySendMessage("Game", "OnEvent", "x");
        assertEquals(2, ShadowLog.getLogsForTag(AppHost.class.getName()).size());
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }
}
