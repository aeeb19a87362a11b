/*
 * Repeating timer on a Handler bound to the looper of the thread that creates the Blinker; each
 * run calls the blink action, then reschedules itself half a second later while running stays
 * true.
 */
package com.evsalix.mpokoratombejuly;

import android.os.Handler;

/**
 * Runs the given runnable every interval while running. Callers start it by posting runnable to
 * handler and setting running, and stop it by removing the callbacks and clearing running.
 */
public class Blinker {
    public final Handler handler = new Handler();
    public final long interval = 500L;
    public boolean running;
    public final Runnable runnable;

    public Blinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // running is read only after the blink, so clearing it without removing callbacks
                // lets one pending run still happen before the chain stops.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
