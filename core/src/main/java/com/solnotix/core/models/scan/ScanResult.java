/*
 * Lists the three final outcomes a scan can reach.
 */
package com.solnotix.core.models.scan;

public enum ScanResult {
  SUCCEEDED,
  FAILED,
  CANCELLED
}
