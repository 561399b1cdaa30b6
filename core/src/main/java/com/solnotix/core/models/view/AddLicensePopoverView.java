/*
 * Declares a popover over an AddLicenseModel that reports license choice and button clicks through
 * registered callbacks, and shows whether the license check passed along with a message.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

public interface AddLicensePopoverView extends PopoverView<AddLicenseModel> {


    void setOnLicenseSelected(Consumer<String> onLicenseSelected);
    void setOnContinueClicked(Consumer<String> onContinueClicked);
    void setOnContactSupportClicked(Runnable onContactSupportClicked);
    void setOnContactSalesClicked(Runnable onContactSalesClicked);
    void updateLicenseStatusUI(boolean valid, String message);
    void onCloseButtonClicked();
    void onBrowseButtonClicked();
    void onContinueButtonClicked();
    /**
     * Returns the chosen license as a String, the same type the selection and continue callbacks
     * receive.
     */
    String selectLicenseFromDialog();
}
