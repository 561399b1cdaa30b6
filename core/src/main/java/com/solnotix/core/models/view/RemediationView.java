/*
 * Declares a popover listing remediation options. The controller registers string callbacks for
 * the remediation and open-folder buttons, then fills the view with a header and sections of
 * actions, and resetUI clears it.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.NotificationMessage;

import java.util.List;
import java.util.function.Consumer;

public interface RemediationView extends PopoverView<DefaultPopoverModel> {
  void setOnRemediationButtonClicked(Consumer<String> remediationAction);

  void setOnOpenFolderButtonClicked(Consumer<String> openFolderAction);

  void addSection(String title, String description, List<NotificationMessage.AdditionalContent.RemediationAction> actions);

  void addHeader(String message);

  void setLastResponseExportLogsLabelContent(boolean show, String labelText, String linkClass);

  String getUnsupportedRemediationID();

  void resetUI();
}
