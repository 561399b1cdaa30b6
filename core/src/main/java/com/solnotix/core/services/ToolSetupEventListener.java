package com.solnotix.core.services;

import com.solnotix.core.models.messages.NotificationMessage;

/**
 * Listener interface for handling SDK events.
 */
public interface ToolSetupEventListener {

    /**
     * Handles events that arrive from the SDK (i.e. from controller).
     * @param eventMessage event message from the controller
     */

    void handleToolSetupEvent(NotificationMessage eventMessage);
}
