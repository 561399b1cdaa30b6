/*
 * Supplies the ScanStateService: the factory registers under the ScanStateService interface type
 * and builds each provider as a ScanStateServiceImpl bound to the given service provider.
 */
package com.solnotix.core.scan.service;

import com.solnotix.core.scan.service.internal.ScanStateServiceImpl;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;

/**
 * A factory for the {@link ScanStateService}.
 */
public class ScanStateServiceFactory extends AbstractProviderFactory<ScanStateService, ScanStateServiceImpl> {
    @Override
    protected ScanStateServiceImpl createProvider(ServiceProvider serviceProvider) {
        return new ScanStateServiceImpl(serviceProvider);
    }

    @Override
    protected Class<ScanStateService> getInterfaceType() {
        return ScanStateService.class;
    }
}
