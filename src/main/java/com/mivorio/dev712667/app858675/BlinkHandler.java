/*
 * Runs the task every 500 ms on the thread that built the Handler: start() posts tick at once, and
 * each tick runs the task and reposts itself while running stays true.
 */
package com.mivorio.dev712667.app858675;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;

    BlinkHandler(final Runnable task) {
        tick = new Runnable() {
            public void run() {
                // If the task calls stop() itself, the repost below still happens and this check
                // ends the chain.
                if (running) {
                    task.run();
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
