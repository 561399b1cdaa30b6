/*
 * Holds one event's location, order and description together with its component remediation. The
 * suggested and latest upgrade options are pulled out once, at construction, so callers can read
 * short-term and long-term guidance without inspecting the remediation themselves. Instances never
 * change after construction, and MultiLineEvent creates a new one on every getRemediation call.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Event;
import com.solnotix.controller.v1.services.analysis.Component;

/**
 * Tab agnostic class to capture remediation info of the SCA issues.
 */
public class EventRemediation {
    private final Event.Type eventType;
    private final String eventDescription;
    private final String filePath;
    private final int lineNumber;
    private final int eventNumber;
    private final Component.Remediation remediation;
    /**
     * Short-term guidance is the suggested upgrade; long-term guidance is the latest option.
     */
    private final Component.Remediation.UpgradeOption shortTermUpgradeGuidance;
    private final Component.Remediation.UpgradeOption longTermUpgradeGuidance;

    public EventRemediation(final Event.Type eventType,
                            final String description,
                            final String filePath,
                            final int lineNumber,
                            final int eventNumber,
                            final Component.Remediation remediation) {
        this.eventType = eventType;
        this.eventDescription = description;
        this.filePath = filePath;
        this.lineNumber = lineNumber;
        this.eventNumber = eventNumber;
        this.remediation = remediation;
        // A protobuf message with no fields set serializes to zero bytes, so an empty remediation
        // counts as having no information. In that case, as with null, both guidance fields stay
        // null, while the raw remediation is still stored as passed.
        boolean isRemediationInfoAvailable = remediation != null && remediation.toByteArray().length > 0;
        this.shortTermUpgradeGuidance = isRemediationInfoAvailable ? remediation.getSuggestedUpgrade() : null;
        this.longTermUpgradeGuidance = isRemediationInfoAvailable ? remediation.getLatest() : null;
    }

    public Event.Type getEventType() {
        return eventType;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getEventNumber() {
        return eventNumber;
    }

    public Component.Remediation getRemediation() {
        return remediation;
    }

    public Component.Remediation.UpgradeOption getShortTermUpgradeGuidance() {
        return shortTermUpgradeGuidance;
    }

    public Component.Remediation.UpgradeOption getLongTermUpgradeGuidance() {
        return longTermUpgradeGuidance;
    }
}
