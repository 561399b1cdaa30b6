/*
 * Declares a view for choosing a local executable: the controller registers a chosen-file
 * callback, then drives the input text, status message, spinner and status reset.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public interface RapidScanStaticLocalBinaryView extends com.solnotix.core.models.view.View<RapidScanStaticLocalBinaryModel> {
    @Nullable
    String selectSigmaExecutableFromDialog();

    void setOnSigmaChosenFile(Consumer<String> chosenFileAction);
    void updateSigmaInput(String path);
    void updateSigmaStatusMessage(boolean success, String status);
    void showSigmaLoadingSpinner(String pathText);
    void resetSigmaStatus();
}
