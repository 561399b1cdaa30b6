/*
 * Gives the provider factory a ScanConfigurationServiceImpl built from the supplied
 * ServiceProvider, and reports ScanConfigurationService as the interface type it stands for.
 */
package com.solnotix.core.services.scan;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;

public class ScanConfigurationServiceFactory extends AbstractProviderFactory<ScanConfigurationService, ScanConfigurationServiceImpl> {

    @Override
    protected ScanConfigurationServiceImpl createProvider(ServiceProvider serviceProvider) {
        return new ScanConfigurationServiceImpl(serviceProvider);
    }

    @Override
    protected Class<ScanConfigurationService> getInterfaceType() {
        return ScanConfigurationService.class;
    }
}
