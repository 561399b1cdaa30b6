/*
 * Builds a CodeOccurrence and its flat, linked chain of code events from either of two controller
 * event shapes: local analysis events or remote contributing-issue events. Each public entry point
 * wraps every incoming event in an adapter that exposes one EventWrapper interface, then hands off
 * to a shared builder, so the numbering and linking logic exists once. The builder walks nested
 * events depth first. It appends each event to a single list given to the occurrence, numbers it
 * by its position and links it to the event before it. The caller decides per occurrence whether
 * events carry a single line or a full range.
 */
package com.solnotix.core.models.issues.factories;

import com.solnotix.controller.services.analysis.Event;
import com.solnotix.controller.v1.services.analysis.Component;
import com.solnotix.controller.v1.services.analysis.Range;
import com.solnotix.controller.v1.services.issues.ContributingIssueDetail;
import com.solnotix.core.models.code.MultiLineRange;
import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.CodeIssueType;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.solnotix.core.models.issues.MultiLineEvent;
import com.solnotix.core.models.issues.OccurrenceDetails;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.issues.SingleLineEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts a {@link Event} received from the controller into an {@link CodeOccurrence}.
 */
public class CodeOccurrenceFactory {

    /**
     * Used for results of a local scan: file existence is checked on this machine, and local
     * events bring no occurrence details, so the empty details object is used.
     */
    public static CodeOccurrence createLocalOccurrence(
            SASTIssue createdIssue,
            String filePath,
            int lineNumber,
            String remediationAdvice,
            CodeIssueType type,
            List<Event> eventList,
            boolean eventsAreSingleLine
    ) {
        // isFile is false both for a missing path and for a directory, so either case marks the
        // occurrence as not on disk.
        boolean fileExistsOnDisk = (new File(filePath)).isFile();
        return create(createdIssue, filePath, lineNumber, remediationAdvice, type,
            eventList.stream().map(LocalEventWrapper::new).collect(Collectors.toList()),
            eventsAreSingleLine,
            fileExistsOnDisk,
            OccurrenceDetails.getEmpty());
    }

    /**
     * Used for server-side results; unlike the local path, the file-found flag and the occurrence
     * details are supplied by the caller rather than checked here.
     */
    public static CodeOccurrence createRemoteOccurrence(
            SASTIssue createdIssue,
            String filePath,
            int lineNumber,
            String remediationAdvice,
            CodeIssueType type,
            List<ContributingIssueDetail.Event> eventList,
            boolean eventsAreSingleLine,
            boolean fileExistsOnDisk,
            OccurrenceDetails occurrenceDetails
    ) {
        return create(createdIssue, filePath, lineNumber, remediationAdvice, type,
            eventList.stream().map(RemoteEventWrapper::new).collect(Collectors.toList()),
            eventsAreSingleLine,
            fileExistsOnDisk,
            occurrenceDetails);
    }


    private static CodeOccurrence create(
            SASTIssue createdIssue,
            String filePath,
            int lineNumber,
            String remediationAdvice,
            CodeIssueType type,
            List<EventWrapper> eventList,
            boolean eventsAreSingleLine,
            boolean fileExistsOnDisk,
            OccurrenceDetails occurrenceDetails
    ) {
        List<CodeEvent> events = new ArrayList<>();
        // The occurrence is constructed before any event because every event takes it as a
        // constructor argument; the events list is handed over empty and filled afterwards.
        CodeOccurrence createdOccurrence = new CodeOccurrence(
            lineNumber, filePath, remediationAdvice, type, createdIssue, events, fileExistsOnDisk, occurrenceDetails);
        // A null event list yields an occurrence with no events; this null check applies only to
        // the top-level list, not to child lists.
        if (eventList != null) {
            addEventsRecursively(eventList, null, events, createdOccurrence, eventsAreSingleLine);
        }
        return createdOccurrence;
    }

    /**
     * Flattens the event tree in pre-order: each event is added, then its children, then its next
     * sibling. It returns the last event added, so the following sibling links after the deepest
     * descendant. For example, A with children B and C, followed by D, gives numbers A1, B2, C3,
     * D4 and the chain A→B→C→D.
     */
    private static CodeEvent addEventsRecursively(
        List<EventWrapper> eventList,
        CodeEvent previousEvent,
        List<CodeEvent> addedEvents,
        CodeOccurrence occurrence,
            boolean isSingleLine
    ) {
        for (EventWrapper event : eventList) {
            // Numbers are 1-based and count every event added so far across all nesting levels,
            // not the position among siblings.
            int eventNumber = addedEvents.size() + 1;
            CodeEvent currentEvent = isSingleLine
                ? createSingleLineEvent(event, previousEvent, occurrence, eventNumber)
                : createMultiLineEvent(event, previousEvent, occurrence, eventNumber);
            addedEvents.add(currentEvent);
            // The first event of the whole chain has no predecessor; for later ones the forward
            // link is set here, while the backward link was passed to the constructor.
            if (previousEvent != null) {
                previousEvent.setNextEvent(currentEvent);
            }
            // The return value replaces previousEvent so the next sibling chains after this
            // subtree's last event; with no children it is currentEvent itself.
            previousEvent = addEventsRecursively(
                event.getEventsList(), currentEvent, addedEvents, occurrence, isSingleLine
            );
        }
        return previousEvent;
    }

    private static SingleLineEvent createSingleLineEvent(
            EventWrapper event,
            CodeEvent previousEvent,
            CodeOccurrence occurrence,
            int flatEventNumber
    ) {
        // Single-line events keep only the event's line number; the range is never read on this
        // path.
        return new SingleLineEvent(event.getDescription(), event.getType(), event.getFilePath(), previousEvent, occurrence,
                flatEventNumber, event.getLineNumber(), event.getRemediation());
    }

    private static MultiLineEvent createMultiLineEvent(
            EventWrapper event,
            CodeEvent previousEvent,
            CodeOccurrence occurrence,
            int flatEventNumber
    ) {
        // Multi-line events keep a start and end line-and-column range instead of a line number.
        return new MultiLineEvent(event.getDescription(), event.getType(), event.getFilePath(), previousEvent, occurrence,
                flatEventNumber, createMultiLineRange(event.getRange()), event.getRemediation());
    }

    private static MultiLineRange createMultiLineRange(RangeWrapper location) {
        return new MultiLineRange(
                location.getStartLine(),
                location.getStartColumn(),
                location.getEndLine(),
                location.getEndColumn());
    }

    /**
     * Gives the range classes from two different controller packages one accessor set, so
     * createMultiLineRange works the same whichever source the event came from.
     */
    private interface RangeWrapper {
        int getStartLine();

        int getStartColumn();

        int getEndLine();

        int getEndColumn();
    }

    private static class RemoteRangeWrapper implements RangeWrapper {

        private final Range range;

        private RemoteRangeWrapper(Range range) {this.range = range;}

        @Override
        public int getStartLine() {
            return range.getStart().getLine();
        }

        @Override
        public int getStartColumn() {
            return range.getStart().getColumn();
        }

        @Override
        public int getEndLine() {
            return range.getEnd().getLine();
        }

        @Override
        public int getEndColumn() {
            return range.getEnd().getColumn();
        }
    }

    private static class LocalRangeWrapper implements RangeWrapper {

        private final com.solnotix.controller.services.analysis.Range range;

        private LocalRangeWrapper(com.solnotix.controller.services.analysis.Range range) {this.range = range;}

        @Override
        public int getStartLine() {
            return range.getStart().getLine();
        }

        @Override
        public int getStartColumn() {
            return range.getStart().getColumn();
        }

        @Override
        public int getEndLine() {
            return range.getEnd().getLine();
        }

        @Override
        public int getEndColumn() {
            return range.getEnd().getColumn();
        }
    }

    /**
     * Common view of a local or remote event; each call to getEventsList builds a new list of
     * fresh wrappers around the children.
     */
    private interface EventWrapper {
        List<EventWrapper> getEventsList();

        String getDescription();

        Event.Type getType();

        String getFilePath();

        int getLineNumber();

        RangeWrapper getRange();

        Component.Remediation getRemediation();
    }

    private static class RemoteEventWrapper implements EventWrapper {

        private final ContributingIssueDetail.Event event;

        private RemoteEventWrapper(ContributingIssueDetail.Event event) {this.event = event;}

        @Override
        public List<EventWrapper> getEventsList() {
            List<EventWrapper> children = new ArrayList<>();
            for (ContributingIssueDetail.Event child : event.getEventsList()) {
                children.add(new RemoteEventWrapper(child));
            }
            return children;
        }

        @Override
        public String getDescription() {
            return event.getDescription();
        }

        @Override
        public Event.Type getType() {
            return event.getEventType();
        }

        @Override
        public String getFilePath() {
            return event.getLocation().getPath();
        }

        @Override
        public int getLineNumber() {
            // For remote events, both the line number and the range are read from the event's
            // location object.
            return event.getLocation().getLinenumber();
        }

        @Override
        public RangeWrapper getRange() {
            return new RemoteRangeWrapper(event.getLocation().getRange());
        }

        @Override
        public Component.Remediation getRemediation() {
            return event.getRemediation();
        }
    }

    private static class LocalEventWrapper implements EventWrapper {

        private final Event event;

        private LocalEventWrapper(Event event) {this.event = event;}

        @Override
        public List<EventWrapper> getEventsList() {
            List<EventWrapper> children = new ArrayList<>();
            for (Event child : event.getEventsList()) {
                children.add(new LocalEventWrapper(child));
            }
            return children;
        }

        @Override
        public String getDescription() {
            return event.getEventDescription();
        }

        @Override
        public Event.Type getType() {
            return event.getEventType();
        }

        @Override
        public String getFilePath() {
            return event.getFilePath();
        }

        @Override
        public int getLineNumber() {
            return event.getLineNumber();
        }

        @Override
        public RangeWrapper getRange() {
            return new LocalRangeWrapper(event.getLocation());
        }

        @Override
        public Component.Remediation getRemediation() {
            // Local events carry no remediation, so null is passed on to the created event.
            return null;
        }
    }
}
