package com.mivorio.dev794332.app1017675;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every BLINK_INTERVAL_MS from start() until stop(); the screens
 * use it to blink the elapsed time while playback is paused.
 */
public class BlinkController {
    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task now and then every interval; a second start() restarts the count.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
