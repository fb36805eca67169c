package com.rennonor.lagureggae.terbaruoffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread until stopped (the paused time blinks with it). */
final class Blinker implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    Blinker(Runnable task) {
        this.task = task;
    }

    void start() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, 500L);
    }
}
