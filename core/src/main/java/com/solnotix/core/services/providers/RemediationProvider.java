package com.solnotix.core.services.providers;

import com.solnotix.core.models.messages.NotificationMessage;

import java.util.List;

/**
 * A pluggable interface of the remediation service. Plugins implement this interface to
 * handle extra remediation requests and contribute extra remediation content.
 */
public interface RemediationProvider {
    /**
     * Handles a request for remediation.
     * 
     * @param message The message passed from the front end
     */
    void handleRemediationAction(String message);

    /**
     * Appends extra remediation contexts to the message.
     * 
     * @param message The message passed from the front end
     * @param content The content box contained in the message
     */
    void appendAdditionalContentList(NotificationMessage message,
            List<com.solnotix.controller.NotificationMessage.AdditionalContent> content);
}
