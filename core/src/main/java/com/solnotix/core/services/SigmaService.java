/*
 * Starts, stops and registers Sigma; stop takes a reason string.
 */
package com.solnotix.core.services;

public interface SigmaService {
    void start();

    void stop(String reason);

    void register();
}
