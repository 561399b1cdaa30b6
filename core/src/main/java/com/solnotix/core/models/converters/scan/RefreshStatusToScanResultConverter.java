/*
 * Turns a finished refresh status into the core scan result; only Success, Failed and Cancelled
 * have a result.
 */
package com.solnotix.core.models.converters.scan;

import com.solnotix.controller.services.analysis.RefreshStatus;
import com.solnotix.core.models.converters.OneWayConverter;
import com.solnotix.core.models.scan.ScanResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefreshStatusToScanResultConverter implements OneWayConverter<RefreshStatus.Status, ScanResult> {
    @Override
    @Nullable
    public ScanResult convert(@NotNull RefreshStatus.Status result) {
        return switch (result) {
            case Success -> ScanResult.SUCCEEDED;
            case Failed -> ScanResult.FAILED;
            case Cancelled -> ScanResult.CANCELLED;
            // Queued, Running, Preparing, Finalizing and any other status yield null, since none
            // of them is an outcome.
            default -> null;
        };
    }
}
