/*
 * Creates Timer instances; TimerProviderImpl returns a fresh one per call.
 */
package com.solnotix.core.utils.timer;

public interface TimerProvider {

    Timer createTimer();
}
