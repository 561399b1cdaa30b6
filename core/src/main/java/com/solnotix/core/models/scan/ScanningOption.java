/*
 * Marked for removal. Pairs a manual scan type with a flag saying whether its tool is enabled, and
 * renders that pair as list text.
 */
package com.solnotix.core.models.scan;

import com.solnotix.core.utils.Messages;

@Deprecated(forRemoval = true)
public class ScanningOption {

  public final ManualScanType manualScanType;
  public final boolean toolEnabled;

  public ScanningOption(ManualScanType scanType, boolean enabled) {
    this.manualScanType = scanType;
    this.toolEnabled = enabled;
  }

  @Override
  public String toString() {
    // A disabled tool gets a space and a localized "not enabled" suffix after the entry's label.
    String result = manualScanType.getDisplayText();
    if (!toolEnabled) {
      result = result + " " + Messages.getMessage("SASTIssuesViewManualScanToolNotEnabled");
    }
    return result;
  }
}
