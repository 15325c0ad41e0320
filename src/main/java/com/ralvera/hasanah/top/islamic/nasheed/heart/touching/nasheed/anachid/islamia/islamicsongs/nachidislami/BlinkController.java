/*
 * A Handler on the main looper re-posts the tick at fixed deadlines. start() sets the first
 * deadline, each tick runs the runnable and schedules the next one, and stop() drops whatever is
 * pending.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs a runnable on the main thread every 500 ms between start() and stop(), at a steady pace
 * that does not drift with the time the runnable takes. The screens use it to blink the paused
 * time; the runnable does the blinking, this class only keeps the time.
 */
public class BlinkController
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;
    /** Uptime at which the next run is due */
    private long nextRun;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // The deadline grows from the previous deadline, not from now. Started at uptime 1000,
            // runs fall at 1500, 2000 and 2500 even if the runnable takes 80 ms.
            nextRun += INTERVAL_MS;
            handler.postAtTime(tick, nextRun);
        }
    };

    public BlinkController(Runnable action)
    {
        this.action = action;
    }

    /** Starts the runs; does nothing while already started. */
    public void start()
    {
        if(!running)
        {
            running = true;
            nextRun = SystemClock.uptimeMillis() + INTERVAL_MS;
            handler.postAtTime(tick, nextRun);
        }
    }

    /** Stops the runs. It touches no view: the caller restores whatever the runnable changed. */
    public void stop()
    {
        running = false;
        // removeCallbacks drops the pending tick. Because running is cleared, a later start()
        // schedules afresh from the current time.
        handler.removeCallbacks(tick);
    }
}
