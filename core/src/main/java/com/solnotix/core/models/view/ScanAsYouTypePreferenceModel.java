/*
 * Holds the scan-as-you-type setting twice, as its current value and as its initial value, so a
 * caller can tell whether it changed.
 */
package com.solnotix.core.models.view;

public class ScanAsYouTypePreferenceModel implements Model {

  private boolean scanAsYouType;
  private boolean scanAsYouTypeInitialValue;

  public boolean isScanAsYouType() {
    return scanAsYouType;
  }

  public void setScanAsYouType(boolean scanAsYouType) {
    this.scanAsYouType = scanAsYouType;
  }

  /**
   * Independent of setScanAsYouType; neither setter touches the other field.
   */
  public void setScanAsYouTypeInitialValue(boolean scanAsYouTypeInitialValue) {
    this.scanAsYouTypeInitialValue = scanAsYouTypeInitialValue;
  }

  public boolean isScanAsYouTypeInitialValue() {
    return scanAsYouTypeInitialValue;
  }
}
