/*
 * A popover for the working directory whose continue button is triggered through
 * onContinueButtonClicked.
 */
package com.solnotix.core.models.view;

public interface WorkingDirectoryPopoverView extends PopoverView<WorkingDirectoryModel> {
  void onContinueButtonClicked();
}
