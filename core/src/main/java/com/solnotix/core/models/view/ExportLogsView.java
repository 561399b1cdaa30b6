package com.solnotix.core.models.view;

import com.solnotix.controller.CollectLogsResponse;

import java.util.function.Consumer;

/**
 * Interface for ExportLogs UI.
 */

public interface ExportLogsView extends View<Model> {

    /**
     * Set the action to be performed when Export Logs button is clicked.
     *
     * @param exportLogs action to be performed.
     */
    void setExportLogsClicked(Runnable exportLogs);

    /**
     * Set the action to be performed when the Open Logs Folder button is clicked.
     *
     * @param openLogsFolder action to be performed.
     */
    void setOpenLogsFolderClicked(Consumer<String> openLogsFolder);


    /**
     * Handle the response after attempting to export logs.
     *
     * @param message optional message to display.
     * @param status  status of the response.
     */
    void handleExportLogsResponse(String message, CollectLogsResponse.Status status);

    /**
     * Hide the UI used for feedback back to the user e.g. error messages.
     */
    void hideFeedbackUI();
}
