/*
 * An immutable record of one past scan for the UI. Its scan type comes from the config type, and
 * it may or may not hold file scan details.
 */
package com.solnotix.core.models.scan;

import com.solnotix.core.scan.configuration.ScanConfigType;

import java.time.LocalDateTime;

import org.jetbrains.annotations.Nullable;

/**
 * Information exposed of the historical scans to UI
 */
public record HistoricalScan(
        String scanName,
        String scanConfigId,
        ScanConfigType scanConfigType,
        ScanResult scanResult,
        LocalDateTime localDateTime,
        String errorMessage,
        @Nullable FileScanInfo fileScanInfo
) {
    /**
     * Reads the type from the config type, so a null scanConfigType throws here.
     */
    public ScanType scanType() {
        return scanConfigType().type();
    }

    @Nullable
    public FileScanInfo fileScanInfo() {
        return fileScanInfo;
    }
}
