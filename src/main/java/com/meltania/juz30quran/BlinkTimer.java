package com.meltania.juz30quran;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second while started; the screens use it to make
 * the time label blink while playback is paused.
 */
public class BlinkTimer implements Runnable {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean started;

    // The tick may still be null here (a field initialiser), so it is only run once started.
    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(this);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!started) return;
        if (tick != null) tick.run();
        handler.postDelayed(this, PERIOD_MILLIS);
    }
}
