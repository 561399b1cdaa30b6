package com.solnotix.example.jobs;

import com.solnotix.controller.NotificationMessage;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AnalysisContextObservationServiceImpl;
import com.solnotix.example.ExampleServiceProvider;

import org.jetbrains.annotations.NotNull;

/**
 * The core's own observation service, through which the job tests hand the core a controller message that
 * the stand-in does not send, as it arrives on the event-notification stream.
 */
final class ControllerMessageFeed extends AnalysisContextObservationServiceImpl {

    private ControllerMessageFeed(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /**
     * Registers the feed as the observation service; call before start.
     */
    static ControllerMessageFeed install(ExampleServiceProvider services) {
        ControllerMessageFeed feed = new ControllerMessageFeed(services);
        services.replaceService(AnalysisContextObservationService.class, feed);
        return feed;
    }

    void receive(NotificationMessage message) {
        getNotificationMessageStreamObserver(getServiceProvider().getService(AnalysisContextService.class).getContextId()).onNext(message);
    }
}
