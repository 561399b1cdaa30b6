/*
 * An event tied to one line in a file. The line and a component remediation are stored here, and
 * the rest goes to AbstractCodeEvent. Events compare by line, owning issue id and flat event
 * order.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Event;

import java.util.Objects;

/**
 * A subclass of AbstractCodeEvent for events located on a single line.
 */
public class SingleLineEvent extends AbstractCodeEvent {
    private final int lineNumber;
    private final com.solnotix.controller.v1.services.analysis.Component.Remediation remediation;

    public SingleLineEvent(final String description,
                           final Event.Type type,
                           final String filePath,
                           final CodeEvent previousEvent,
                           final CodeOccurrence occurrence,
                           final int eventNumber,
                           final int lineNumber,
                           final com.solnotix.controller.v1.services.analysis.Component.Remediation remediation) {
        super(description, type, filePath, previousEvent, occurrence, eventNumber);
        this.lineNumber = lineNumber;
        this.remediation = remediation;
    }

    @Override
    public int getStartLineNumber() {
        return lineNumber;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // Exact class match, as in MultiLineEvent.
        if (object == null || object.getClass() != getClass()) {
            return false;
        }
        SingleLineEvent other = (SingleLineEvent) object;
        // Description, type and file path are not compared. Two events of the same issue on the
        // same line with the same flat order are equal even if their text differs.
        return lineNumber == other.lineNumber
                && getIssue().getIssueId().equals(other.getIssue().getIssueId())
                && getFlatEventOrder() == other.getFlatEventOrder();
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal events always share a hash.
        return Objects.hash(lineNumber, getIssue().getIssueId(), getFlatEventOrder());
    }

    @Override
    public EventRemediation getRemediation() {
        // Builds a new EventRemediation on each call from this event's type, description, path,
        // line and order, plus the stored remediation.
        return new EventRemediation(getEventType(), getEventDescription(), getFilePath(),
                lineNumber, getFlatEventOrder(), remediation);
    }
}
