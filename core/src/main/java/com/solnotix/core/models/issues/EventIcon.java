/*
 * Chooses which icon to draw for an issue event, based on event type, whether it is the selected
 * main event and whether the issue is dismissed. The dismissed state is checked first and
 * overrides the type-specific icons.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Event;

public enum EventIcon {

    SELECTED_ISSUE_ICON,
    UNSELECTED_ISSUE_ICON,
    EVENT_ICON,
    SELECTED_DISMISSED_ISSUE_ICON,
    UNSELECTED_DISMISSED_ISSUE_ICON,
    DISMISSED_EVENT_ICON,
    PATH_ICON,
    REMEDIATION_ICON;

    public static EventIcon determineSelectedMainEventIcon(final boolean isDismissed) {
        // Example: false gives SELECTED_ISSUE_ICON and true gives SELECTED_DISMISSED_ISSUE_ICON.
        return determineEventIcon(Event.Type.MainEvent, true, isDismissed);
    }

    public static EventIcon determineEventIcon(
            final Event.Type eventType,
            final boolean isSelectedMainEvent,
            final boolean isDismissed) {
        // When dismissed, only main events keep a selected/unselected distinction. Path and
        // remediation events both collapse to DISMISSED_EVENT_ICON.
        if (isDismissed) {
            if (eventType == Event.Type.MainEvent) {
                if (isSelectedMainEvent) {
                    return SELECTED_DISMISSED_ISSUE_ICON;
                } else {
                    return UNSELECTED_DISMISSED_ISSUE_ICON;
                }
            } else {
                return DISMISSED_EVENT_ICON;
            }
        } else {
            switch (eventType) {
                case PathEvent: return PATH_ICON;
                case MainEvent: return (isSelectedMainEvent ? SELECTED_ISSUE_ICON : UNSELECTED_ISSUE_ICON);
                case RemediationAdvice: return REMEDIATION_ICON;
                // Any event type not listed above gets the generic event icon.
                default: return EVENT_ICON;
            }
        }
    }
}
