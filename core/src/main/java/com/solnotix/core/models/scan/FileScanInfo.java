/*
 * Wraps a controller scan record and presents it to the views. Plain getters read through to the
 * wrapped object on each call, so they always show its current values. Other methods derive values
 * from it: tool-category flags, localized result and status labels, a wall-clock analysis time
 * rebuilt from raw seconds and nanos, a one-line error text, and an equality check limited to what
 * the scan table shows.
 */
package com.solnotix.core.models.scan;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.ScanLogInfo;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.apache.commons.lang3.StringUtils;

/** A model that wraps the controller's FileScanInfo */
public class FileScanInfo implements Model {
  /**
   * The only state in the class. The constructor does not check it for null, so a null argument
   * only fails later, when a getter dereferences it.
   */
  com.solnotix.controller.services.analysis.FileScanInfo fileScanInfo;

  public FileScanInfo(
          com.solnotix.controller.services.analysis.FileScanInfo fileScanInfo
  ) {
    this.fileScanInfo = fileScanInfo;
  }

  public String getFilePath() {
    return fileScanInfo.getFilePath();
  }

  public boolean isBlackDuckScan() {
    if (LicensedToolsConfig.Type.Blackduck == getToolType()) {
      return true;
    }
    return false;
  }

  public boolean isCoverityScan() {
    if (LicensedToolsConfig.Type.Coverity == getToolType()) {
      return true;
    }
    return false;
  }

  public boolean isSigmaScan() {
    if (LicensedToolsConfig.Type.Sigma == getToolType()) {
      return true;
    }
    return false;
  }

  /**
   * Both Coverity and Sigma count as SAST. Blackduck and any other tool type return false.
   */
  public boolean isSASTScan() {
    LicensedToolsConfig.Type type = getToolType();
    if (LicensedToolsConfig.Type.Coverity == type
            || LicensedToolsConfig.Type.Sigma == type) {
      return true;
    }
    return false;
  }

  public LicensedToolsConfig.Type getToolType() {
    return fileScanInfo.getTool().getType();
  }

  public com.solnotix.controller.services.analysis.FileScanInfo.Result getLastResult() {
    return fileScanInfo.getLastResult();
  }

  public com.solnotix.controller.services.analysis.ScanState.State getState() {
    return fileScanInfo.getCurrentState().getState();
  }

  public ScanLogInfo getScanLog() {
    return fileScanInfo.getScanLogInfo();
  }

  /**
   * Unspecified and any other unlisted result return an empty string. A null result would throw
   * from the switch.
   */
  public String getLastResultString() {
    switch (getLastResult()) {
      case Succeeded:
        return Messages.getMessage("ScansLastResultSucceeded");
      case Failed:
        return Messages.getMessage("ScansLastResultFailed");
      case Cancelled:
        return Messages.getMessage("ScansLastResultCancelled");
      default:
        return "";
    }
  }

  /**
   * Static, so callers can label a state without creating a wrapper. States other than Queued,
   * Running and Complete are shown by their enum constant name, which is not translated.
   */
  public static String getCurrentStatusString(
          com.solnotix.controller.services.analysis.ScanState.State currentState) {
    switch (currentState) {
      case Queued:
        return Messages.getMessage("ScansCurrentStatusQueued");
      case Running:
        return Messages.getMessage("ScansCurrentStatusRunning");
      case Complete:
        return Messages.getMessage("ScansCurrentStatusComplete");
      default:
        return currentState.name();
    }
  }

  /**
   * Converts back using the same current offset that getAnalysisTime applied, so the instant
   * matches the raw timestamp. For example, 3600 seconds at +02:00 becomes local 03:00, and
   * converting with +02:00 gives 3600 seconds again.
   */
  public Instant getAnalysisTimeInstant() {
    ZoneOffset zoneOffset = OffsetDateTime.now().getOffset();
    return getAnalysisTime().toInstant(zoneOffset);
  }

  public LocalDateTime getAnalysisTime() {
    // The wrapped timestamp is read twice, once for seconds and once for nanos, and the current
    // system offset turns them into local wall-clock time.
    ZoneOffset zoneOffset = OffsetDateTime.now().getOffset();
    return LocalDateTime.ofEpochSecond(
            fileScanInfo.getAnalysisTime().getSeconds(),
            fileScanInfo.getAnalysisTime().getNanos(),
            zoneOffset);
  }

  /**
   * The result is positive while the analysis time is in the past and negative if it lies in the
   * future.
   */
  public Duration getCurrentAnalysisTimeDelta() {
    Instant start = getAnalysisTimeInstant();
    Instant end = Instant.now();
    return Duration.between(start, end);
  }

  public String getError() {
    return fileScanInfo.getError();
  }

  public com.solnotix.controller.services.analysis.FileScanInfo.Source getScanSource() {
    return fileScanInfo.getScanSource();
  }

  public String getUserFriendlyError() {
    NotificationMessage notificationMessage = new NotificationMessage(getNotificationMessage());
    return notificationMessage.getUserFriendlyError();
  }

  /**
   * A non-blank friendly error wins. Otherwise the raw error has each CRLF, CR or LF replaced by
   * one space. CRLF is listed first so it yields one space, not two: "a\r\nb\nc" becomes "a b c".
   */
  public String getMostConciseError() {
    String friendlyError = getUserFriendlyError();
    if (StringUtils.isNotBlank(friendlyError)) return friendlyError;

    return getError().replaceAll("\\r\\n|\\r|\\n", " ");
  }

  public com.solnotix.controller.NotificationMessage getNotificationMessage() {
    return fileScanInfo.getNotificationMessage();
  }

  public String getJobId() {
    return fileScanInfo.getCurrentState().getScanId();
  }

  /**
   * Compares the two files scan info objects and returns whether they are identical, focusing only
   * on attributes that are displayed in the scan table. The analysis time is not compared for
   * unspecified results, and the error is not compared for cancelled results.
   */
  public boolean areEqualFromScanTablesPerspective(FileScanInfo other) {
    // Checks run from cheapest to costliest and stop at the first difference.
    if (other == null) return false;

    if (!this.getFilePath().equals(other.getFilePath())) return false;

    if (this.getState() != other.getState()) return false;

    com.solnotix.controller.services.analysis.FileScanInfo.Result currentResult = getLastResult();
    if (currentResult != other.getLastResult()) return false;

    // Only the current result is checked here, since the previous check already proved both
    // results are the same.
    if (currentResult != com.solnotix.controller.services.analysis.FileScanInfo.Result.Cancelled
            && !getMostConciseError().equals(other.getMostConciseError())) {
      return false;
    }

    if (currentResult != com.solnotix.controller.services.analysis.FileScanInfo.Result.Unspecified
            && !this.getAnalysisTime().isEqual(other.getAnalysisTime())) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    // A null or empty job ID becomes three tabs, so the later columns stay aligned.
    String jobId =
            StringUtils.isEmpty(this.getJobId()) ? StringUtils.repeat("\t", 3) : this.getJobId();
    return MessageFormat.format(
            "Job ID: {0}\t| Tool: {1}\t| State: {2}\t| Result: {3}\t| Error: {4}",
            jobId,
            this.getToolType(),
            this.getState(),
            this.getLastResultString(),
            this.getError());
  }
}
