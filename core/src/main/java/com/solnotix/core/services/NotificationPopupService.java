/*
 * Contract for user-facing popups about a failed service start, license status, unset telemetry
 * and a failed working-directory migration.
 */
package com.solnotix.core.services;

import com.solnotix.core.models.license.StandardEditionLicense;

import org.jetbrains.annotations.NotNull;

public interface NotificationPopupService {
    void sigmaFailedToStart();

    void licenseStatusDetails(@NotNull StandardEditionLicense license);

    void showTelemetryEnablementUnsetPopup();

    void notifyWorkingDirectoryMigrationFailed();
}
