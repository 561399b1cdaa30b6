package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Event;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A class that encloses data related to an instance or an occurrence of an issue found at different file locations.
 */
public class CodeOccurrence {
  /**
   * Full path to the main source file.
   */
  private final String filePath;

  /**
   * Remediation advice for current occurrence.
   */
  private final String remediationAdvice;

  /**
   * Details of the occurrence.
   */
  private final OccurrenceDetails details;

  /**
   * Current issue type.
   */
  private final CodeIssueType type;

  /**
   * Events of this occurrence.
   */
  private final List<CodeEvent> events;

  /**
   * The SAST issue that is the parent of this occurrence.
   */
  private final SASTIssue parent;

  /**
   * Whether the file exists on disk.
   */
  private final boolean fileFoundOnDisk;

  /**
   * Line number where the issue is located.
   */
  private int lineNumber;

  /**
   * Creates a new analysis occurrence or instance
   *
   * @param issueLineNumber   the line number to which the issue occurs
   * @param filePath          the path of the source file
   * @param remediationAdvice the remediation advice for the occurrence
   */
  public CodeOccurrence(
      int issueLineNumber,
      String filePath,
      String remediationAdvice,
      CodeIssueType type,
      SASTIssue parent,
      List<CodeEvent> events,
      boolean fileFoundOnDisk,
      OccurrenceDetails details) {
    // events is stored by reference. getEventsList copies it, but getEventRemediations reads it
    // live.
    this.filePath = filePath;
    this.remediationAdvice = remediationAdvice;
    this.type = type;
    this.parent = parent;
    this.lineNumber = issueLineNumber;
    this.events = events;
    this.fileFoundOnDisk = fileFoundOnDisk;
    this.details = details;
  }

  /**
   * Gets the issue that is the parent to this occurrence
   */
  public SASTIssue getParentIssue() {
    return this.parent;
  }

  /**
   * Gets line number.
   *
   * @return the line number
   */
  public int getLineNumber() {
    return this.lineNumber;
  }

  /**
   * Set the line number of this occurrence
   *
   * @param issueLineNumber the issue line number
   */
  public void setLineNumber(int issueLineNumber) {
    // lineNumber is the only field that can change after construction. AbstractSASTIssue sets it
    // through setIssueLineNumber on the selected occurrence.
    this.lineNumber = issueLineNumber;
  }

  /**
   * Gets file path.
   *
   * @return the file path
   */
  public String getFilePath() {
    return this.filePath;
  }

  /**
   * Get the main event
   *
   * @return the main event
   */
  public CodeEvent getMainEvent() {
    // If several events are marked MainEvent, the first one in list order wins; with none, this
    // returns null.
    for (CodeEvent event : this.getEventsList()) {
      if (event.getEventType() == Event.Type.MainEvent) {
        return event;
      }
    }

    return null;
  }

  /**
   * Gets events that are associated with this occurrence.
   *
   * @return SAST issue events
   */
  public ImmutableList<CodeEvent> getEventsList() {
    // A new copy is made on each call. Guava's copyOf throws NullPointerException if the events
    // list holds a null.
    return ImmutableList.copyOf(this.events);
  }

  /**
   * Gets remediation advice.
   *
   * @return the remediation advice
   */
  public String getRemediationAdvice() {
    return this.remediationAdvice;
  }

  /**
   * Return remediations of associated events.
   *
   * @return list of event remediations
   */
  public List<EventRemediation> getEventRemediations() {
    // Yields one entry per event, in event order, collected into a new list.
    return this.events.stream()
        .map(CodeEvent::getRemediation)
        .collect(Collectors.toList());
  }

  /**
   * Flag indicating whether this occurrence exists on disk.
   *
   * @return boolean indicating whether this occurrence exists on disk.
   */
  public boolean fileFoundOnDisk() {
    return this.fileFoundOnDisk;
  }

  /**
   * Get issue type
   */
  public CodeIssueType getType() {
    return this.type;
  }

  /**
   * Gets occurrence details.
   *
   * @return occurrence details.
   */
  public OccurrenceDetails getDetails() {
    return this.details;
  }
}
