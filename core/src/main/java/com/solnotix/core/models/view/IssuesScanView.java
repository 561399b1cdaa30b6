package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.scan.ManualScanType;
import com.solnotix.core.models.scan.ScanResult;

import java.util.function.Consumer;

/**
 * Defines a generic scan page view.
 */

public interface IssuesScanView<TIssue extends Issue> extends IssuesView<TIssue> {

    /**
     * Sets an action that should take place when scan button is clicked.
     */
    void setRunScanAction(Consumer<ManualScanType> runScanAction);


    /**
     * Sets an action that should take place when cancel Job button is clicked.
     */
    void setCancelScanAction(Consumer<String> cancelScanAction);


    /**
     * Updates the view with the result of the last selected scan.
     * @param manualScanResult result of the last scan
     * @param lastScanFuzzyTime Amount of time since the last scan.
     * @param jobId Job id which performed the scan if it exists.
     * @param type name of the type of scan of this latest scan result.
     */
    void updateLastManualScanResult(ScanResult manualScanResult, String lastScanFuzzyTime, String jobId,
                                    String type);

    /**
     * Updates the time text to correspond with the activity time of the last known scan.
     */
    void updateLastScanFuzzyTime(String lastScanFuzzyTime);


    /**
     * Updates the job ID of the scan which can be cancelled.
     * @param jobId Job id of the scan job which is running for the scan type.
     */
    void updateJobIdToCancel(String jobId);


    /**
     * Updates the UI to reflect whether a certain scan is running or not.
     * @param isRunning true if the scan is running and false otherwise.
     */
    void setScanRunning(boolean isRunning);


    /**
     * @return name of the scan type that been selected by the user in the scan page.
     */
    String getSelectedScanTypeName();


    /**
     * Hide or show Issues Table.
     */
    void hideIssueTableScanInProgress(String path);


    /**
     * Hide or show the table for scan error state.
     */
    void hideIssueTableScanError(boolean show);


    /**
     * Set action to be performed when the scan status link is clicked.
     * @param openScanPopoverAction action contents.
     */
    void setOpenScanDetailsPopoverAction(Runnable openScanPopoverAction);
    
    /**
     * Set action to be performed when users click ""And xx old issues"".
     * @param showOldIssuesAction action contents.
     */
    void setShowOldIssuesAction(Runnable showOldIssuesAction);
}
