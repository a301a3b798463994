/*
 * Runs as a demonstration rather than a check. It prints each stage a listener receives as the
 * Unity activity launches. Then, on a separate looper thread, it calls AppHost.run, sends a
 * message to Unity and invokes a string callback, which prints the value and the thread it ran on.
 */
package org.galvivo.foundation.apphost;

import android.os.Handler;
import android.os.HandlerThread;

import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galvivo.foundation.callbacks.UnityStringCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity side's part: the launch activity starts with a listener registered, AppHost runs on
 * a thread standing for Unity's main thread, then a message goes to Unity and a callback comes back.
 * Started by: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        // Sending the Android log to standard output makes AppHost's lines and the Unity stub's
        // line show beside the println output.
        ShadowLog.stream = System.out;

        new AppHost().addActivityLifecycleListener(new ActivityLifecycleListener() {
            @Override public void onCreate() { System.out.println("listener: onCreate"); }
            @Override public void onStart() { System.out.println("listener: onStart"); }
            @Override public void onResume() { System.out.println("listener: onResume"); }
            @Override public void onPause() { System.out.println("listener: onPause"); }
            @Override public void onStop() { System.out.println("listener: onStop"); }
            @Override public void onDestroy() { System.out.println("listener: onDestroy"); }
        });
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        // The HandlerThread's looper lets AppHost.run adopt this thread as Unity's.
        // UnityThreadTest shows that run throws on a thread without a looper.
        HandlerThread unityThread = new HandlerThread("UnityMain");
        unityThread.start();
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(unityThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppHost.run();
                AppHost.unitySendMessage("GameManager", "OnHostReady", AppHost.getPackageName());
                AppHost.invokeUnityCallback(new UnityStringCallback() {
                    @Override
                    public void onComplete(String value) {
                        System.out.println("callback got \"" + value + "\" on thread " + Thread.currentThread().getName());
                        done.countDown();
                    }
                }, "level loaded");
            }
        });
        // The wait lets the callback, queued back onto this thread, print before the thread is
        // asked to quit.
        done.await(5, TimeUnit.SECONDS);
        unityThread.quitSafely();
    }
}
