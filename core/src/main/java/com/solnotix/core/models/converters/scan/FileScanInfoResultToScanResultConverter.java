/*
 * Turns the outcome of a file scan into the core scan result, for the three outcomes both enums
 * name.
 */
package com.solnotix.core.models.converters.scan;

import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.core.models.converters.OneWayConverter;
import com.solnotix.core.models.scan.ScanResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileScanInfoResultToScanResultConverter implements OneWayConverter<FileScanInfo.Result, ScanResult> {
    @Override
    @Nullable
    public ScanResult convert(@NotNull FileScanInfo.Result result) {
        return switch (result) {
            case Succeeded -> ScanResult.SUCCEEDED;
            case Failed -> ScanResult.FAILED;
            case Cancelled -> ScanResult.CANCELLED;
            // Any other outcome yields null rather than a default, so callers get no scan result
            // for it.
            default -> null;
        };
    }
}
