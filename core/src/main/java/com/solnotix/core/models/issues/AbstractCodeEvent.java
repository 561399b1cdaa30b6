package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Event;
import com.solnotix.core.utils.Messages;

import java.io.File;
import java.text.MessageFormat;

/**
 * Issue event that can be either main, supporting, path or remediation.
 *
 */
public abstract class AbstractCodeEvent implements CodeEvent {
  private final String description;
  private final Event.Type type;
  private final String filePath;

  // it can be assigned after creation
  protected CodeEvent nextEvent;
  /**
   * Fixed at construction, so a trace is built forward. Each event is created with its
   * predecessor, and the next links are filled in afterwards through setNextEvent.
   */
  protected final CodeEvent previousEvent;
  protected CodeOccurrence parentOccurrence;
  protected final int flatEventOrder;

  /**
   * An issue event that can be either main, supporting, path or remediation.
   *
   * @param description   Event description.
   * @param type          The type of event
   * @param filePath      Event associated file.
   * @param previousEvent The previous {@link CodeEvent} on the trace
   * @param issue         The corresponding {@link CodeOccurrence} instance
   * @param eventNumber   The order of the event among all events of the occurrence
   */
  protected AbstractCodeEvent(
      String description,
      Event.Type type,
      String filePath,
      CodeEvent previousEvent,
      CodeOccurrence issue,
      int eventNumber) {
    this.description = description;
    this.type = type;
    this.filePath = filePath;
    this.parentOccurrence = issue;
    this.previousEvent = previousEvent;
    this.flatEventOrder = eventNumber;
  }

  @Override
  public SASTIssue getIssue() {
    // Needs a parent occurrence; with a null one this throws NullPointerException.
    return this.getParentOccurrence().getParentIssue();
  }

  @Override
  public CodeOccurrence getParentOccurrence() {
    return this.parentOccurrence;
  }

  @Override
  public String getEventDescription() {
    return this.description;
  }

  @Override
  public boolean hasPreviousEvent() {
    if (this.previousEvent != null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public CodeEvent getPreviousEvent() {
    return this.previousEvent;
  }

  @Override
  public void setNextEvent(CodeEvent event) {
    this.nextEvent = event;
  }

  @Override
  public boolean hasNextEvent() {
    if (this.nextEvent != null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public CodeEvent getNextEvent() {
    return this.nextEvent;
  }

  @Override
  public boolean isMainEvent() {
    if (this.type == Event.Type.MainEvent) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public Event.Type getEventType() {
    return this.type;
  }

  @Override
  public String getFilePath() {
    return this.filePath;
  }

  @Override
  public String getEventFileName() {
    // Keeps only the last path segment; for example, "src/a/Foo.java" gives "Foo.java". A null
    // filePath makes the File constructor throw.
    File file = new File(this.filePath);
    return file.getName();
  }

  @Override
  public String getFullDescription() {
    // The arguments fill pattern placeholders {0} to {3} in this order: event order, start line,
    // type label, description. Reordering them changes the text.
    return MessageFormat.format(
        Messages.getMessage("EventFullDescription"),
        this.getFlatEventOrder(),
        this.getStartLineNumber(),
        this.getHumanReadableEventType(),
        this.getEventDescription());
  }

  @Override
  public int getFlatEventOrder() {
    return this.flatEventOrder;
  }

  protected String getHumanReadableEventType() {
    Event.Type eventType = this.getEventType();
    // The enum name is the fallback, so UNRECOGNIZED and any unlisted constant still produce a
    // label. Event is shown as a supporting event.
    String eventTypeString = eventType.toString();
    switch (eventType) {
      case Event:
        eventTypeString = Messages.getMessage("EventTypeSupportingEvent");
        break;
      case PathEvent:
        eventTypeString = Messages.getMessage("EventTypePathEvent");
        break;
      case MainEvent:
        eventTypeString = Messages.getMessage("EventTypeMainEvent");
        break;
      case RemediationAdvice:
        eventTypeString = Messages.getMessage("EventTypeRemediationAdvice");
        break;
      case UNRECOGNIZED:
      default:
        break;
    }

    return eventTypeString;
  }
}
