/*
 * Fixed-rate scheduling of a TimerTask, with delay and period in milliseconds.
 */
package com.solnotix.core.utils.timer;

import java.util.TimerTask;

public interface Timer {

    void scheduleAtFixedRate(TimerTask task, long delay, long period);
}
