/*
 * An issue event whose location is a multi-line range: its start line comes from the range, and
 * its identity combines that range, the issue ID and the event's flat order. It also carries a
 * component remediation, which it packages into a fresh EventRemediation on request.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Event;
import com.solnotix.core.models.code.MultiLineRange;
import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.Objects;

/**
 * A subclass of AbstractCodeEvent that provides custom usage when used in multiline issues.
 */
public class MultiLineEvent extends AbstractCodeEvent {
    private MultiLineRange range;
    private final com.solnotix.controller.v1.services.analysis.Component.Remediation remediation;

    public MultiLineEvent(final String description,
                          final Event.Type type,
                          final String filePath,
                          final CodeEvent previousEvent,
                          final CodeOccurrence occurrence,
                          final int eventNumber,
                          final MultiLineRange range,
                          final com.solnotix.controller.v1.services.analysis.Component.Remediation remediation) {
        super(description, type, filePath, previousEvent, occurrence, eventNumber);
        this.range = range;
        this.remediation = remediation;
    }


    public MultiLineRange getRange() {
        return range;
    }

    @Override
    public String getFullDescription() {
        // Fills the EventFullDescription pattern with the flat order, range start line, readable
        // type and description, in that argument order.
        return MessageFormat.format(Messages.getMessage("EventFullDescription"),
                getFlatEventOrder(),
                getStartLineNumber(),
                getHumanReadableEventType(),
                getEventDescription());
    }

    @Override
    public boolean equals(Object object) {
        if (!(object != null)) {
            return false;
        }
        if (!(object.getClass() == getClass())) {
            return false;
        }
        // The same instance is equal without further checks.
        if (!(object != this)) {
            return true;
        }

        MultiLineEvent tmpEvent = (MultiLineEvent) object; // test object
        // Ranges are compared by reference, not by value, so two events over equal but separate
        // range objects are not equal.
        if ((getRange() == tmpEvent.getRange()) &&
                (getIssue().getIssueId().equals(tmpEvent.getIssue().getIssueId())) &&
                (getFlatEventOrder() == tmpEvent.getFlatEventOrder())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getStartLineNumber() {
        return range.getStartLine();
    }

    /**
     * Built from the same three parts as equals. Because setRange can replace the range, changing
     * it on an event already used as a hash key, as in EventMarker's events map, alters its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getRange(), getIssue().getIssueId(), getFlatEventOrder());
    }

    public void setRange(final MultiLineRange range) {
        this.range = range;
    }

    /**
     * Get a structured event remediation to split out and organize the event remediation info.
     */
    @Override
    public EventRemediation getRemediation() {
        // Builds a new object on each call, taking the line number from the range's start line.
        return new EventRemediation(this.getEventType(), this.getEventDescription(), this.getFilePath(),
                this.getStartLineNumber(), this.getFlatEventOrder(), this.remediation);
    }
}
