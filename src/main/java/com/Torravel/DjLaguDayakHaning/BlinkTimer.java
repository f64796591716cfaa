/*
 * Repeats a tick every PERIOD_MILLIS on the main looper by reposting itself after each run.
 */
package com.Torravel.DjLaguDayakHaning;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); the screens use it
 * to blink the current time while paused.
 */
final class BlinkTimer {

    static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick keeps the chain alive; stop removes the pending post and so
            // ends it.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Removing first makes start idempotent: calling it twice still gives one tick per period, and
     * the first tick comes a full period after start.
     */
    void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
