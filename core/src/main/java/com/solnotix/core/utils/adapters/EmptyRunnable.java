/*
 * Runnable whose run does nothing, usable wherever an action is required.
 */
package com.solnotix.core.utils.adapters;

public class EmptyRunnable implements Runnable {
    @Override
    public void run() {
        // Dummy empty implementation
    }
}
