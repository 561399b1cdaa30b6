package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Event;
import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A gutter marker for an event.
 */
public abstract class EventMarker {
    // This is the maximum number of events that can be shown in the tool tip.
    protected static final int MAX_NUM_TOOLTIPS_TO_SHOW = 5;

    // Maintains a Map of all the events associated with this marker along with their corresponding visibility.
    // Key - CodeEvent associated with this marker
    // Value - Visibility of each event.
    private final Map<CodeEvent, Boolean> events = new LinkedHashMap<>();
    /**
     * Fixes the file path and start line that every later event must match to join this marker.
     */
    private final CodeEvent initialEvent;
    /**
     * Once true, stays true: addEvent only ever sets it, even for events it then rejects.
     */
    private final AtomicBoolean containsDismissed = new AtomicBoolean(false);
    /**
     * Starts from the first event's value and can only move from false to true afterwards.
     */
    private final AtomicBoolean containsMainEvent = new AtomicBoolean(true);
    // keeps track of whether this marker is currently added to the gutter
    private boolean isShown;

    /**
     * The first event starts visible; its issue must be non-null, since the dismissed state is
     * read from it.
     */
    public EventMarker(CodeEvent event) {
        initialEvent = event;
        events.put(event, true);
        containsDismissed.set(event.getIssue().isDismissed());
        containsMainEvent.set(event.isMainEvent());
        isShown = false;
    }

    /***
     * Returns the originally set event.
     */
    protected CodeEvent getInitialEvent() {
        return initialEvent;
    }

    public int getLineNumber() {
        return getInitialEvent().getStartLineNumber();
    }

    protected String getEventFilePath() {
        return getInitialEvent().getFilePath();
    }

    /**
     * Adds the given event to this marker's events if it shares the same file and line number.
     */
    public synchronized void addEvent(CodeEvent event) {
        // Even if the given event does not match this marker's file and line number,
        // its dismissed and main event state is still tracked.
        if (event.getIssue().isDismissed()) {
            containsDismissed.set(true);
        }

        // Only flips false to true, so one main event anywhere keeps the marker flagged.
        if (!containsMainEvent.get() && event.isMainEvent()) {
            containsMainEvent.set(true);
        }

        if (newEventIsValidToAddToEvents(event)) {
            events.put(event, true);
        }
    }

    /**
     * Return whether this marker is associated with any dismissed events.
     *
     * @return true if any of this marker's related events are dismissed
     * @see #addEvent
     */
    protected boolean containsDismissedEvent() {
        return containsDismissed.get();
    }

    protected boolean containsMainEvent() {
        return containsMainEvent.get();
    }

    /**
     * Returns true if we should add the new event to our set of events and false if not.
     * We should not add the new event to our events if it has a different line number
     * or belongs to a different file.
     */
    private boolean newEventIsValidToAddToEvents(CodeEvent event) {
        // Duplicates are judged by CodeEvent equals/hashCode; for MultiLineEvent that means range,
        // issue id and flat order.
        return initialEvent.getStartLineNumber() == event.getStartLineNumber() // should have same line number
                && initialEvent.getFilePath().equals(event.getFilePath()) // should have same file path
                && !events.containsKey(event); // should not contain a duplicate
    }

    public synchronized List<CodeEvent> getEvents() {
        // Unmodifiable snapshot in insertion order, including hidden events.
        return List.copyOf(events.keySet());
    }

    public synchronized List<CodeEvent> getVisibleEvents() {
        final List<CodeEvent> visibleEvents = new ArrayList<>();

        for (Map.Entry<CodeEvent, Boolean> entry : events.entrySet()) {
            if (entry.getValue()) {
                visibleEvents.add(entry.getKey());
            }
        }

        // Fresh list in insertion order, so the first five here are the ones the tooltip
        // describes.
        return visibleEvents;
    }

    public synchronized int getEventsCount() {
        return events.size();
    }

    /**
     * Returns the description for the tooltip
     * This description will show upto 5 events.
     */
    protected String getDescription(String lineSeparator) {
        List<String> descriptionsList = getDescriptions();
        int eventsCount = getVisibleEvents().size();
        // Negative when five or fewer events are visible; e.g. 7 visible gives 2 not shown.
        int notShownEventsCount = eventsCount - MAX_NUM_TOOLTIPS_TO_SHOW;

        // body will hold the complete message.
        StringBuilder body = new StringBuilder();

        // A single visible event gets no count prefix, only its own description.
        if (eventsCount > 1) {
            body.append(MessageFormat.format(Messages.getMessage("ToolTipMultiEventPrefix_HTML"), eventsCount))
                    .append(lineSeparator);
        }

        body.append(String.join(lineSeparator, descriptionsList));

        if (notShownEventsCount > 0) {
            // A blank line separates the listed descriptions from the "not shown" note.
            body.append(lineSeparator).append(lineSeparator);
            body.append(MessageFormat.format(
                    Messages.getMessage(notShownEventsCount == 1 ? "ToolTipNotShown_Single" : "ToolTipNotShown_Multiple"),
                    notShownEventsCount));
        }

        return body.toString();
    }

    /**
     * Returns the descriptions of up to the first 5 visible events.
     */
    private List<String> getDescriptions() {
        List<CodeEvent> visibleEvents = this.getVisibleEvents();
        List<String> descriptions = new ArrayList<>();
        int maxSize = Math.min(visibleEvents.size(), MAX_NUM_TOOLTIPS_TO_SHOW);

        String occurrenceCountKey = Messages.getMessage("ToolTipOccurrenceCount");
        String issueDescriptionKey = Messages.getMessage("ToolTipIssue_HTML");
        String eventDescriptionKey = Messages.getMessage("ToolTipEvent_HTML");

        for (int i = 0; i < maxSize; i++) {
            CodeEvent e = visibleEvents.get(i);

            // Main events are described through their issue; other events by flat order, issue
            // line and type.
            if (e.getEventType() == Event.Type.MainEvent) {

                int occurrencesSize = 1;

                if (e.getIssue() != null) {
                    occurrencesSize = e.getIssue().getOccurrences().size();
                }

                // Count suffix only for more than one occurrence; e.g. 3 occurrences adds a space
                // and the formatted count, 1 adds nothing.
                String occurrencesString = occurrencesSize > 1 ? " " +
                        MessageFormat.format(occurrenceCountKey, occurrencesSize) : "";

                descriptions.add(MessageFormat.format(issueDescriptionKey,
                        Objects.requireNonNull(e.getIssue()).getTypeDisplayText(),
                        occurrencesString,
                        e.getIssue().getDescription()));

            } else {
                descriptions.add(MessageFormat.format(eventDescriptionKey,
                        e.getFlatEventOrder(),
                        e.getIssue().getIssueLineNumber(),
                        e.getIssue().getTypeDisplayText(),
                        e.getEventDescription()));
            }
        }
        return descriptions;
    }

    /**
     * Indicates whether this marker logically represents an event that is currently
     * displayed in an editor's gutter.
     */
    @Deprecated
    public boolean isShown() {
        return isShown;
    }

    /**
     * Displays this marker in the target editor's gutter.
     */
    public abstract void showMarker();

    /**
     * Hides this marker from the gutter and removes it.
     */
    public abstract void hideAndRemoveMarker();

    /**
     * Set marker visibility.
     */
    @Deprecated
    public void setIsShown(boolean status) {
        isShown = status;
    }

    /**
     * Returns the maximum number of Tooltip to show.
     */
    public static int getMaxNumTooltipsToShow() {
        // Same limit getDescriptions applies when cutting the list at five.
        return MAX_NUM_TOOLTIPS_TO_SHOW;
    }

    /**
     * Unlike addEvent, this skips the file, line and duplicate checks and leaves the dismissed and
     * main flags unchanged. It also re-shows an event that is already present.
     */
    public void showEvent(final CodeEvent event) {
        events.put(event, true);
    }

    protected void hideAllEvents() {
        // Events stay in the map, so getEvents and getEventsCount still include them.
        this.events.replaceAll((e, v) -> false);
    }

    public boolean isVisible(final CodeEvent event) {
        // Events never added to this marker count as hidden.
        return events.getOrDefault(event, false);
    }

}
