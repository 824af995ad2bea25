package com.galribex.azanaudiomp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread, every delayMillis. The owner starts it by
 * posting runnable through handler and stops it by removing runnable; scheduled records that it
 * was posted. The task itself does not repost: runnable runs it and then reposts itself.
 */
public class ProgressTimer {

    public boolean scheduled;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long delayMillis = 500;
    public final Runnable runnable;

    public ProgressTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, delayMillis);
            }
        };
    }
}
