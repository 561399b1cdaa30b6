/*
 * Each createTimer call returns a new TimerWrapper with its own thread.
 */
package com.solnotix.core.utils.timer;

public class TimerProviderImpl implements TimerProvider {

    @Override
    public Timer createTimer() {
        return new TimerWrapper();
    }
}
