package com.valvotia.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, which the screens use to blink the current time
 * while a track is paused. The screens call start() from several places (state broadcasts, binding),
 * so a second start() while running doesn't schedule a second loop; stop() is safe at any time.
 */
public final class BlinkTimer {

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

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
