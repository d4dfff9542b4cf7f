/*
 * Repeats a callback on the main thread at a fixed period. The wrapped tick runs the callback and
 * then posts itself again, so the cycle keeps going until stop removes the pending post.
 */
package com.mivorio.dev844351.app983815;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop().
 */
public class BlinkController {

    /**
     * This is both the delay after start and the gap between calls, so the callback first runs one
     * period after start, not at once.
     */
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // Posting itself again after the callback means a callback that takes long pushes
                // every later tick back.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /**
     * Restarts the blinking; a call while running does not add a second tick.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
