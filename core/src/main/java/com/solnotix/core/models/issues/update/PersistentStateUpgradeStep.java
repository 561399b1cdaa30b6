package com.solnotix.core.models.issues.update;

import com.solnotix.core.models.issues.PersistentState;
import com.solnotix.core.services.ServiceProvider;

/**
 * One migration of the persisted state to a single version; run returns nothing, so its changes go
 * into the passed state.
 */
public interface PersistentStateUpgradeStep {

    /**
     * Each upgrade step must target only one version.
     *
     * @see PersistentStateUpgradeSteps#getAllSteps
     */
    int getTargetVersion();

    /**
     * Executes one upgrade step
     *
     * @param persistentState Persistent State instance
     */
    void run(PersistentState persistentState, ServiceProvider serviceProvider);

}
