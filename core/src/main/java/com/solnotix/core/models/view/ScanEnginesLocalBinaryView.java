/*
 * Declares a view that combines the executable picker of RapidScanStaticLocalBinaryView with the
 * zip picker of RapidScanSCALocalBinaryView, each with its own chosen-file callback, status
 * message and spinner.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public interface ScanEnginesLocalBinaryView extends com.solnotix.core.models.view.View<ScanEnginesLocalBinaryModel> {
    /**
     * Both dialog methods may return null, so callers must check before using the path.
     */
    @Nullable
    String selectSigmaExecutableFromDialog();
    @Nullable
    String selectRapidSCAZipFromDialog();

    void setOnSigmaChosenFile(Consumer<String> chosenFileAction);
    void setOnBDChosenFile(Consumer<String> chosenFileAction);
    void setOnProductAndLicensesLinkClicked(Runnable linkAction);

    void updateSigmaInput(String path);
    void updateBDStatusMessage(boolean success, String status);
    void updateSigmaStatusMessage(boolean success, String status);
    void showBDLoadingSpinner(String pathText);
    void showSigmaLoadingSpinner(String pathText);
    void resetSigmaStatus();
}
