/*
 * Extends the issue scan view for SAST issues with scan mode and scope controls. The controller
 * pushes which scan types and scopes are available, and registers callbacks that report the chosen
 * scan mode, the scope and the auto-mode warning preference back to it.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.services.analysis.FilterItem;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.scan.ManualScanType;
import com.solnotix.core.models.scan.ScanMode;

import java.util.function.Consumer;

/**
 * Marked for removal, so new code should not depend on it.
 */
@Deprecated(forRemoval = true)
public interface SASTIssuesView extends IssuesScanView<SASTIssue> {
  void updateAvailableScanTypes(boolean isAutoScanEnabled, boolean isManualScanEnabled, ManualScanType manualScanType);

  void setUpdateAutoModeCancelsManualScanPreferenceAction(Consumer<Boolean> action);

  void setScanModeChangedAction(Consumer<ScanMode> action);

  void setWarnBeforeAutoModeCancelsManualScanPreference(boolean warnBeforeAutoModeCancelsManualScan);

  void setAutoScope(FilterItem.FilterType filterType);

  void setManualScope(FilterItem.FilterType filterType);

  void setRemoteScope(FilterItem.FilterType filterType);

  void setScanningMode(ScanMode scanMode);

  void setCurrentScopeAction(Consumer<FilterItem.FilterType> action);
}
