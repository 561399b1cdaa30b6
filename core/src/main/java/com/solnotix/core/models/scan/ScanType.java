/*
 * Lists the tools or platforms a scan configuration can target.
 */
package com.solnotix.core.models.scan;

public enum ScanType {
  POLARIS,
  COVERITY,
  COVERITY_CLI,
  SIGMA,
  BLACK_DUCK
}
