/*
 * Brings a persisted issue state up to the current format version. It runs, in list order, each
 * upgrade step whose target version is above the version the state recorded on entry.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.issues.PersistentState;
import com.solnotix.core.models.issues.update.PersistentStateUpgradeStep;
import com.solnotix.core.models.issues.update.PersistentStateUpgradeSteps;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StateUpdateService;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class StateUpdateServiceImpl extends ProviderBase implements StateUpdateService {

    /**
     * Current format version; a state at 3 or higher is left untouched.
     */
    public static final int ISSUE_PERSISTENT_STATE_VERSION = 3;

    public StateUpdateServiceImpl(@NotNull ServiceProvider serviceProvider){
        super(serviceProvider);
    }

    @Override
    public void upgradeIssueStateIfNecessary(PersistentState issuesState) {
        int version = issuesState.version;

        if (version >= ISSUE_PERSISTENT_STATE_VERSION) {
            return;
        }

        List<PersistentStateUpgradeStep> upgradeSteps = PersistentStateUpgradeSteps.getAllSteps();

        // The version is read once before the loop, so steps are chosen by the starting version; a
        // state at 1 runs the steps targeting 2 and 3 but not 1.
        for (PersistentStateUpgradeStep step : upgradeSteps) {
            if (step.getTargetVersion() > version) {
                step.run(issuesState, this.getServiceProvider());
            }
        }
    }
}
