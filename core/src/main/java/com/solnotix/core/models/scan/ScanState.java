/*
 * Lists the stages a scan goes through, including an intermediate cancelling stage.
 */
package com.solnotix.core.models.scan;

public enum ScanState {
  QUEUED,
  RUNNING,
  CANCELLING,
  COMPLETE,
}
