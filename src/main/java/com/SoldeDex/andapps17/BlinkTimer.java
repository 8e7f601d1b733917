package com.SoldeDex.andapps17;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposts itself after each run, so ticks continue until stop removes the pending
            // post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!started) {
            started = true;
            // The first tick comes one interval after start, not at once; the started flag keeps a
            // second start from doubling the ticks.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}
