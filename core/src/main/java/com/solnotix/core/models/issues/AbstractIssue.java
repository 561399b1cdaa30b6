/*
 * Holds the data shared by every analysis issue and turns the stored protobuf timestamps into
 * local date-times, instants and elapsed durations. Subclasses supply the type, location and
 * file-path text through the four abstract methods. Dismissal is read from the dismissal timestamp
 * alone: the protobuf default Timestamp means not dismissed, and the dismissal getters then return
 * null. areEqual compares two issues property by property and stops at the first difference.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Severity;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.utils.TimeUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.jetbrains.annotations.NotNull;

import vendor.com.google.protobuf.Timestamp;

/**
 * Abstract class that holds common data for all analysis issue
 *
 */
public abstract class AbstractIssue implements Issue {
  /**
   * issue first detection time
   */
  private final Timestamp firstDetected;

  /**
   * issue last detection time
   */
  private final Timestamp lastDetected;

  /**
   * issue source
   */
  private final com.solnotix.controller.services.analysis.Issue.Source source;

  /**
   * issue dismissal time
   */
  private final Timestamp dismissedOn;

  /**
   * The tab the issue belongs to
   */
  private final SolnoTixIssuesTab tab;

  /**
   * Domain the issue belong to
   */
  private final Domain domain;

  /**
   * Name of the domain the issue belong to
   */
  private final String domainName;

  /**
   * The id of the issue
   */
  private final String id;

  /**
   * The severity of the issue
   */
  private final Severity severity;

  /**
   * Every field is final and set only here, so an instance does not change after construction.
   */
  public AbstractIssue(String id, Severity severity, String domainName, Domain domain, com.solnotix.controller.services.analysis.Issue.Source source, Timestamp firstDetected, Timestamp lastDetected, Timestamp dismissedOn, SolnoTixIssuesTab tab) {
    this.id = id;
    this.severity = severity;
    this.domainName = domainName;
    this.domain = domain;
    this.source = source;
    this.firstDetected = firstDetected;
    this.lastDetected = lastDetected;
    this.dismissedOn = dismissedOn;
    this.tab = tab;
  }

  @NotNull
  public final String getIssueId() {
    return this.id;
  }

  public final SolnoTixIssuesTab getTab() {
    return this.tab;
  }

  /**
   * Any dismissal timestamp that differs from the protobuf default instance counts as a dismissal.
   */
  public final boolean isDismissed() {
    return !Timestamp.getDefaultInstance().equals(this.dismissedOn);
  }

  public final LocalDateTime getFirstDetected() {
    return TimeUtils.timestampToLocalDateTime(this.firstDetected);
  }

  public final LocalDateTime getLastDetected() {
    return TimeUtils.timestampToLocalDateTime(this.lastDetected);
  }

  public final com.solnotix.controller.services.analysis.Issue.Source getSource() {
    return this.source;
  }

  /**
   * Returns null for an undismissed issue, and the instant and delta methods below pass that null
   * on instead of converting it.
   */
  public final LocalDateTime getDismissedOn() {
    return Timestamp.getDefaultInstance().equals(this.dismissedOn) ? null : TimeUtils.timestampToLocalDateTime(this.dismissedOn);
  }

  public final String getImpact() {
    return this.severity.name();
  }

  public final Severity getSeverity() {
    return this.severity;
  }

  /**
   * Measures from the dismissal to now, so a dismissal two hours ago gives a two-hour duration.
   */
  public final Duration getCurrentDismissedOnTimeDelta() {
    Instant dismissedOn = this.getDismissedOnInstant();
    return dismissedOn == null ? null : Duration.between(dismissedOn, Instant.now());
  }

  /**
   * The local date-time is pinned with the offset in effect now, not the offset at dismissal, so a
   * change such as daylight saving between the two shifts the instant.
   */
  public final Instant getDismissedOnInstant() {
    LocalDateTime dismissedOn = this.getDismissedOn();
    ZoneOffset offset = OffsetDateTime.now().getOffset();
    return dismissedOn == null ? null : dismissedOn.toInstant(offset);
  }

  public final Duration getCurrentFirstDetectedTimeDelta() {
    return Duration.between(this.getFirstDetectedInstant(), Instant.now());
  }

  /**
   * Uses the same current-offset conversion as getDismissedOnInstant, but without a null check.
   */
  public final Instant getFirstDetectedInstant() {
    ZoneOffset offset = OffsetDateTime.now().getOffset();
    return this.getFirstDetected().toInstant(offset);
  }

  public final String getDomainName() {
    return this.domainName;
  }

  public final Domain getDomain() {
    return this.domain;
  }

  abstract public String getTypeDisplayText();

  abstract public String getMainEventOrFirstOccurrenceFilePath();

  abstract public String getLocationDisplayText();

  abstract public String getIssueFilePathWithLineNo();

  /**
   * Returns true only when every checked property matches; a null argument gives false instead of
   * an exception.
   */
  @Override
  public boolean areEqual(Issue otherIssue) {

    // Basic correctness checks
    if (otherIssue == null) {
      return false;
    }

    if (!this.getIssueId().equals(otherIssue.getIssueId())) {
      return false;
    }
    if (!this.getTab().equals(otherIssue.getTab())) {
      return false;
    }
    // Detection times are compared by their string form
    if (!this.getFirstDetected().toString().equals(otherIssue.getFirstDetected().toString())) {
      return false;
    }
    if (!this.getLastDetected().toString().equals(otherIssue.getLastDetected().toString())) {
      return false;
    }
    // Source and domain are compared by identity with !=, so distinct but equal-looking objects
    // count as different.
    if (this.getSource() != otherIssue.getSource()) {
      return false;
    }
    if (this.isDismissed() != otherIssue.isDismissed()) {
      return false;
    }
    // Dismissal times are compared only when both issues are dismissed, and a null time is treated
    // as an empty string.
    if (this.isDismissed()) {
      String thisIssueDismissTimeString = this.getDismissedOn() == null ? "" : this.getDismissedOn().toString();
      String otherIssueDismissTimeString =
          otherIssue.getDismissedOn() == null ? "" : otherIssue.getDismissedOn().toString();
      if (!thisIssueDismissTimeString.equals(otherIssueDismissTimeString)) {
        return false;
      }
    }
    // Impact is the severity's name, so severities are matched by name.
    if (!this.getImpact().equals(otherIssue.getImpact())) {
      return false;
    }
    if (!this.getDomainName().equals(otherIssue.getDomainName())) {
      return false;
    }
    if (this.getDomain() != otherIssue.getDomain()) {
      return false;
    }

    return true;
  }
}
