/*
 * Single entry point that starts plugin initialization.
 */
package com.solnotix.core.services;

public interface PluginInitializationService {
    void initialize();
}
