/*
 * Relays controller tool-status notifications to registered listeners. For messages about updated,
 * installed, found or available tools, it also asks the observation service to refresh
 * installed-tool state for the current analysis context. Listeners are added through addListener
 * and called in that order.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ToolSetupEventListener;
import com.solnotix.core.services.ToolSetupEventService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ToolSetupEventServiceImpl extends ProviderBase implements ToolSetupEventService {
    /**
     * A plain ArrayList with no synchronization; the same listener added twice is notified twice.
     */
    private final List<ToolSetupEventListener> listeners = new ArrayList<>();

    public ToolSetupEventServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public void handleControllerMessage(NotificationMessage message) {
        // Messages that are not tool-status messages are dropped before any listener sees them.
        if (!(message.isToolStatusMessage())) {
            return;
        }

        for (ToolSetupEventListener listener : listeners) {
            listener.handleToolSetupEvent(message);
        }

        // Every status message reaches the listeners first; only the kinds tested here also
        // trigger the refresh.
        if (message.isUpdateMessage() || message.isSuccessState() || message.isLocalToolsFound() || message.isInstalledState() || message.isInstalledVersionMessage()
                || message.isToolAvailableMessage()) {
            // The context id is read when the message arrives, so the refresh targets whichever
            // context is current at that moment.
            final AnalysisContext.Id contextId = this.getServiceProvider().getService(AnalysisContextService.class).getContextId();
            this.getServiceProvider().getService(AnalysisContextObservationService.class).updateStateOfInstalledTools(contextId);
        }
    }

    @Override
    public void addListener(ToolSetupEventListener listener) {
        listeners.add(listener);
    }
}
