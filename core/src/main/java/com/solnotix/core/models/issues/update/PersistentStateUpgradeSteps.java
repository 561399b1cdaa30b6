package com.solnotix.core.models.issues.update;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns a set of steps to update the state file
 */
public class PersistentStateUpgradeSteps {

    /**
     * Returns all steps to update a state
     */
    public static List<PersistentStateUpgradeStep> getAllSteps() {
        // No steps are registered, so callers always get a new, empty, mutable list.
        List<PersistentStateUpgradeStep> result = new ArrayList<>();

        return result;
    }
}
