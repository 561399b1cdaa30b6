/*
 * Collapses detailed refresh statuses into three scan states: queued, running or complete.
 */
package com.solnotix.core.models.converters.scan;

import com.solnotix.controller.services.analysis.RefreshStatus;
import com.solnotix.core.models.converters.OneWayConverter;
import com.solnotix.core.models.scan.ScanState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScanStateConverter implements OneWayConverter<RefreshStatus.Status, ScanState> {
    @Override
    @Nullable
    public ScanState convert(@NotNull RefreshStatus.Status status) {
        return switch (status) {
            case Queued -> ScanState.QUEUED;
            // Preparing and Finalizing count as running along with Running itself.
            case Running, Preparing, Finalizing -> ScanState.RUNNING;
            // Success, Failed and Cancelled all count as complete, whatever the outcome.
            case Success, Failed, Cancelled -> ScanState.COMPLETE;
            // Any other status gives null.
            default -> null;
        };
    }
}
