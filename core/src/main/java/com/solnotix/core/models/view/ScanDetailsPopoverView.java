/*
 * Declares the popover that shows one scan's outcome. The controller picks one of four content
 * setters and one of four status icons, and fills in the log path, the description and child views
 * for export logs and remediation. It also registers callbacks for copying, opening folders, old
 * issues and refresh.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.scan.view.ScanDetailsModel;

import java.util.function.Consumer;

public interface ScanDetailsPopoverView extends PopoverView<ScanDetailsModel> {
  void setOnCopyClicked(Consumer<String> copyAction);

  void setShowOldIssuesAction(Runnable visitOpenIssuesTabAction);

  void setLogPath(String logFilePath);

  void onCloseButtonClicked();

  void setOnScanPathFolderClicked(Consumer<String> openScanPathFolderAction);

  /**
   * The popover hosts these child views rather than rendering that content itself.
   */
  void addExportLogsView(ExportLogsView exportLogsView);

  void setOnCommandCopyClicked(Runnable onCommandCopyClicked);

  void addRemediationView(RemediationView remediationView);

  void addDescription(String description);

  void setSuccessContent(String message);

  void setFailedScanContent(String message);

  void setScanCancelledContent(String message);

  void setScanInProgressContent(String message);

  void setSuccessStatusIcon();

  void setFailureStatusIcon();

  void setInProgressStatusIcon();

  void setCancelledIcon();

  void setOnRefreshUI(Runnable onRefreshUI);

  void hideMoreDetails();

  void showMoreDetails();

  void hideFeedbackUI();
}
