/*
 * Exposes an issue's ID and its first and last detection times.
 */
package com.solnotix.core.models.issues;

import java.time.LocalDateTime;

public interface IssueDetailsInfoProvider {
    String getIssueId();

    LocalDateTime getLastDetected();

    LocalDateTime getFirstDetected();
}
