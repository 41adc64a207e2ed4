package jp.co.gu3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CountDownLatch;

/**
 * Thread and activity helpers shared by the plug-in's kits.
 */
public class Ggx {

    /**
     * The activity the Unity engine started.
     */
    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Returns once the runnable has run on the UI thread. On the UI thread itself it runs at once.
     */
    public static void runOnUiThreadAndJoin(final Runnable runnable) throws InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        runOnMainThread(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        done.await();
    }
}
