/*
 * Plugs the capture configuration service into the provider factory base by supplying the concrete
 * constructor and the interface it serves.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.CaptureConfigurationService;
import com.solnotix.core.services.ServiceProvider;

/**
 * Factory for creating {@link CaptureConfigurationServiceImpl} instances.
 */
public class CaptureConfigurationServiceFactory
    extends AbstractProviderFactory<CaptureConfigurationService,
                                    CaptureConfigurationServiceImpl> {

    @Override
    protected CaptureConfigurationServiceImpl createProvider(
        ServiceProvider serviceProvider) {
        // Each call returns a new instance bound to the given service provider.
        return new CaptureConfigurationServiceImpl(serviceProvider);
    }

    @Override
    protected Class<CaptureConfigurationService> getInterfaceType() {
        return CaptureConfigurationService.class;
    }
}
