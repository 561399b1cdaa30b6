package com.solnotix.core.models.issues;

/**
 * Marks an open source analysis issue, such as a {@link Component}.
 */
public interface SCAIssue extends Issue {
}
