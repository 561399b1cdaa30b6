/*
 * Holds one of three team view states, fixed at construction; listeners read it with getState.
 */
package com.solnotix.core.services.events.types.remote;

import com.solnotix.core.services.events.PluginEvent;

/**
 * Tells the team view whether it still needs a server, a source, or is ready to show issues.
 */
public class TeamViewStateEvent implements PluginEvent {
    public enum TeamViewState {
        NEEDS_SERVER,
        NEEDS_SOURCE,
        READY
    }

    /**
     * The only payload, so a listener learns the new state and nothing else.
     */
    private final TeamViewState state;

    public TeamViewStateEvent(TeamViewState state) {
        this.state = state;
    }

    public TeamViewState getState() {
        return state;
    }
}
