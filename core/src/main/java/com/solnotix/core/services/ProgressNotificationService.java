/*
 * Tracks progress indicators by a caller-chosen string id: start registers one, update and stop
 * address it by that same id, and getJobCount returns a job count.
 */
package com.solnotix.core.services;

public interface ProgressNotificationService {
    void startProgressIndicator(String indicatorId, String message, boolean cancellable);

    void updateProgressIndicatorMessage(String indicatorId, String message);

    void stopProgressIndicator(String indicatorId);

    void stopAllProgressIndicators();

    boolean isProgressIndicatorRegistered(String indicatorId);

    int getJobCount();
}
