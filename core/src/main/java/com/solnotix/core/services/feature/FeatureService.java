/*
 * Five independent on-off switches taking no arguments; implementations decide where each value
 * comes from, and nothing here ties one switch to another.
 */
package com.solnotix.core.services.feature;

/**
 * Tells which optional features are switched on; each enabled one is handed to the controller as its environment flag.
 */
public interface FeatureService {
    boolean coverityTeamViewEnabled();

    boolean coverityFiltersEnabled();

    boolean localViewEnabled();

    boolean isConnectComponentFilterEnabled();

    boolean directGuidanceEnabled();
}
