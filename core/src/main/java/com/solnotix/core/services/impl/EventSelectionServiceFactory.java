/*
 * Supplies EventSelectionServiceImpl as the provider registered under the EventSelectionService
 * interface, building each instance from the given ServiceProvider.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.services.ServiceProvider;

public class EventSelectionServiceFactory extends AbstractProviderFactory<EventSelectionService, EventSelectionServiceImpl> {
    @Override
    protected EventSelectionServiceImpl createProvider(ServiceProvider serviceProvider) {
        return new EventSelectionServiceImpl(serviceProvider);
    }

    @Override
    protected Class<EventSelectionService> getInterfaceType() {
        return EventSelectionService.class;
    }
}
