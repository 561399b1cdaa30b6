package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Event;

/**
 * The common interface for issue traces events.
 */
public interface CodeEvent {
  /**
   * Get the issue associated with this trace element
   */
  SASTIssue getIssue();

  /**
   * Get the Occurrence that this event is parent to
   */
  CodeOccurrence getParentOccurrence();

  /**
   * Get event description
   */
  String getEventDescription();

  /**
   * Provides a full description of the event. This includes the event order, line number, event type and description.
   */
  String getFullDescription();

  /**
   * Get event filepath
   */
  String getFilePath();

  /**
   * Get the issue event type
   */
  Event.Type getEventType();

  /**
   * Returns whether this event represents the issue main event
   *
   * @return true if it is the main event
   */
  boolean isMainEvent();

  /**
   * Return whether this event has a previous event
   *
   * @return true if it has a previous event
   */
  boolean hasPreviousEvent();

  /**
   * Get the starting line number for this event
   */
  int getStartLineNumber();

  /**
   * Get the previous event in this event trace
   *
   * @return the previous event in the trace
   */
  CodeEvent getPreviousEvent();

  /**
   * Return whether this event has a next event
   *
   * @return true if it has a next event
   */
  boolean hasNextEvent();

  /**
   * Set the next event for this event trace element
   *
   * @param event the next event
   */
  void setNextEvent(CodeEvent event);

  /**
   * Get the next event in this event trace
   *
   * @return the next event in the trace
   */
  CodeEvent getNextEvent();

  /**
   * Gets the order of the event from all the events in the occurrence
   *
   * @return the order of the event from all the events in the occurrence
   */
  int getFlatEventOrder();

  /**
   * Gets the name of the file without the path that the event exists on
   *
   * @return the name of the file without the path that the event exists on
   */
  String getEventFileName();

  /**
   * We override the equals method to allow comparing two events
   *
   * @param obj the object to be compared to
   * @return true if the objects are equal or false otherwise
   */
  @Override
  boolean equals(Object obj);

  /**
   * We override the hashCode method to allow comparing two events
   *
   * @return the hash of the object
   */
  @Override
  int hashCode();

  /**
   * Get the remediation associated with current event.
   *
   * @return the remediation of the event.
   */
  EventRemediation getRemediation();
}
