/*
 * Takes controller notification messages about tool setup and keeps listeners registered through
 * addListener.
 */
package com.solnotix.core.services;

import com.solnotix.core.models.messages.NotificationMessage;

public interface ToolSetupEventService {
    void handleControllerMessage(NotificationMessage controllerMessage);

    void addListener(ToolSetupEventListener listener);
}
