package com.solnotix.core.scan.service;

import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;

import org.jetbrains.annotations.Nullable;

/**
 * This event is for states of scans (manual or otherwise).  So if you wanted to know
 * if a scan was running - you'd listen to this event.
 */
public record ScanStateChangedEvent(
    String jobId,
    ScanType scanType,
    ScanState scanState,
    @Nullable ScanResult scanResult,
    ScanModeV2 scanMode,
    String message,
    boolean canCancel) {

    // explicit accessor so the scan result is marked as nullable
    public @Nullable ScanResult scanResult() {
        // May be null when the event carries no result, so listeners must check before reading it.
        return scanResult;
    }
}
