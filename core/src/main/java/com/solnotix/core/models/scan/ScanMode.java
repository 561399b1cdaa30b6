/*
 * Enum marked for removal that maps each mode to the name of a controller Source constant. REMOTE
 * maps to Central.
 */
package com.solnotix.core.models.scan;

@Deprecated(forRemoval = true)
public enum ScanMode {
  AUTO(com.solnotix.controller.services.analysis.FileScanInfo.Source.Auto.name()),
  MANUAL(com.solnotix.controller.services.analysis.FileScanInfo.Source.Manual.name()),
  @Deprecated
  REMOTE(com.solnotix.controller.services.analysis.FileScanInfo.Source.Central.name()),
  ;

  public final String mode;

  ScanMode(String mode) {
    this.mode = mode;
  }
}
