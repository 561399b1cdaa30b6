/*
 * Declares a view for picking a local zip file: the controller registers callbacks for the chosen
 * file, the link and the edit and reset buttons, and pushes back status text or a loading spinner.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public interface RapidScanSCALocalBinaryView extends com.solnotix.core.models.view.View<RapidScanSCAModel> {
    @Nullable
    String selectRapidSCAZipFromDialog();

    void setOnBDChosenFile(Consumer<String> chosenFileAction);
    void setOnProductAndLicensesLinkClicked(Runnable linkAction);

    void updateBDStatusMessage(boolean success, String status);
    void showBDLoadingSpinner(String pathText);

    void setEditButtonAction(Runnable onClickAction);
    void setResetButtonAction(Runnable resetAction);
}
