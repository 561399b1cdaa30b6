/*
 * Declares the scan-as-you-type preference view: the controller registers a toggle callback and a
 * link action, and sets the checkbox state and whether it can be edited.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

public interface ScanAsYouTypePreferenceView extends View<ScanAsYouTypePreferenceModel> {

  void setScanAsYouTypeToggled(Consumer<Boolean> toggleAction);

  void setRapidScanStaticLink(Runnable linkAction);

  void updateScanAsYouTypeCheckbox(boolean isSelected);

  void updateCheckboxEnablement(boolean isEnabled);
}
