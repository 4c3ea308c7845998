package com.mivorio.dev822360.app1056216;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class BlinkRunner {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkRunner(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts blinking, or starts over when it already blinks. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
