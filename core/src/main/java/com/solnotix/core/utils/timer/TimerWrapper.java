/*
 * Passes fixed-rate scheduling through to a single java.util.Timer.
 */
package com.solnotix.core.utils.timer;

import java.util.TimerTask;

public class TimerWrapper implements Timer {

    private final java.util.Timer timer;

    public TimerWrapper() {
        // The true flag makes the timer thread a daemon, so it does not keep the JVM alive at
        // exit.
        this.timer = new java.util.Timer(true);
    }

    @Override
    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        timer.scheduleAtFixedRate(task, delay, period);
    }
}
