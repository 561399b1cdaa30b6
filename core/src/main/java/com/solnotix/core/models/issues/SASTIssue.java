/*
 * Contract for code analysis issues that hold a list of occurrences with one selected. It exposes
 * the current and previous selection both as objects and as list positions, plus the events, main
 * event and line that belong to the selection.
 */
package com.solnotix.core.models.issues;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A code analysis issue with one or more occurrences, one of which is selected at a time.
 */
public interface SASTIssue extends Issue {
  String getDescription();

  List<CodeOccurrence> getOccurrences();

  int getSelectedOccurrenceIndex();

  CodeOccurrence getPreviouslySelectedOccurrence();

  int getPreviouslySelectedOccurrenceIndex();

  /**
   * Selection can be made either by position in the occurrence list or by the occurrence itself.
   */
  void setSelectedOccurrence(int index);

  void setSelectedOccurrence(CodeOccurrence occurrence);

  /**
   * Events of the selected occurrence.
   */
  ImmutableList<CodeEvent> getEventsList();

  ImmutableList<CodeEvent> getPreviousOccurrenceEventsList();

  CodeEvent getMainEvent();

  int getIssueLineNumber();

  boolean locationExistsOnDisk();
}
