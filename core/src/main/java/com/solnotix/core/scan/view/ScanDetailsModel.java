/*
 * Holds one scan's type, state, result and optional file scan info for a details view, and derives
 * the scan log from the file scan info.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.services.analysis.ScanLogInfo;
import com.solnotix.core.models.scan.FileScanInfo;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.Model;

import org.jetbrains.annotations.Nullable;

public class ScanDetailsModel implements Model {

    private ScanType scanType;
    private ScanState scanState;
    private ScanResult scanResult;
    @Nullable
    private FileScanInfo fileScanInfo;

    public ScanDetailsModel(ScanType scanType, ScanState scanState, ScanResult scanResult, @Nullable FileScanInfo fileScanInfo) {
        this.scanType = scanType;
        this.scanState = scanState;
        this.scanResult = scanResult;
        this.fileScanInfo = fileScanInfo;
    }

    public ScanType getScanType() {
        return scanType;
    }

    @Nullable
    public ScanState getScanState() {
        return scanState;
    }

    @Nullable
    public ScanResult getScanResult() {
        return scanResult;
    }

    @Nullable
    public FileScanInfo getFileScanInfo() {
        return fileScanInfo;
    }

    @Nullable
    public ScanLogInfo getScanLogInfo() {
        // Returns the file scan info's log, or null when no file scan info was given.
        if (fileScanInfo != null) {
            return fileScanInfo.getScanLog();
        } else {
            return null;
        }
    }

}
