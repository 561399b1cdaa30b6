package com.solnotix.core.scan;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Interface for issue triage services
 */
public interface IssueTriageService {

    /**
     * Updates the dismissed/false positive status of an issue
     *
     * @param issueId   The id (guid) of the issue use to update dismissed status
     * @param isDismissed Whether or not to set the issue dismissed status to true or false
     */
    ListenableFuture<Boolean> setDismissedStatusAsync(String issueId, boolean isDismissed, String comment);
}
