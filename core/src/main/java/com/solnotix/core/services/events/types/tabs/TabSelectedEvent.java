/*
 * Wraps the newly active issues tab for listeners, with no other data.
 */
package com.solnotix.core.services.events.types.tabs;

import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.services.events.PluginEvent;

/**
 * Carries the issues tab that became active.
 */
public class TabSelectedEvent implements PluginEvent {
    /**
     * Stored as given; every listener gets this same instance.
     */
    private final SolnoTixIssuesTab tab;

    public TabSelectedEvent(SolnoTixIssuesTab tab) {
        this.tab = tab;
    }

    public SolnoTixIssuesTab getTab() {
        return tab;
    }
}
