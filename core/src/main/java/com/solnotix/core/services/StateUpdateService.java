/*
 * Upgrades a PersistentState of issues when necessary; nothing is returned.
 */
package com.solnotix.core.services;

import com.solnotix.core.models.issues.PersistentState;

public interface StateUpdateService {
    void upgradeIssueStateIfNecessary(PersistentState persistentState);
}
