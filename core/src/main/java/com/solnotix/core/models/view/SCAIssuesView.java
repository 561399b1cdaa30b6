/*
 * Issue scan view for SCA issues, marked for removal, adding a toggle for the manual scan
 * controls.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.SCAIssue;

@Deprecated(forRemoval = true)
public interface SCAIssuesView extends IssuesScanView<SCAIssue> {

  void enableManualScanControls(boolean enable);
}
