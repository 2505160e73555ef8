/*
 * Repeats a task on the main looper every 500 ms between start() and stop(), with the first run
 * one interval after start(). Each tick reposts itself only while the running flag holds, so
 * stop() ends the chain both by clearing the flag and by removing the pending tick.
 */
package com.zenneTix.molek;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped, for example to flash the time
 * of a paused track.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starting a running blinker does nothing, so the ticks never double up.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
