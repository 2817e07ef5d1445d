package com.lornero.bubalububalububalu;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread between start() and stop(). */
public final class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Ends the ticks; the tick's last effect (e.g. a view's visibility) stays as it is. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
