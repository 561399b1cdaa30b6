package com.solnotix.core.models.issues;

/**
 * The stored issues state that StateUpdateService upgrades step by step to the current version.
 */
public class PersistentState {
    public int version;
}
