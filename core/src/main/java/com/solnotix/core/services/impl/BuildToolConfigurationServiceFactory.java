/*
 * Supplies the BuildToolConfigurationService: createProvider builds a
 * BuildToolConfigurationServiceImpl from the given service provider, and getInterfaceType names
 * the interface it is provided under.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.BuildToolConfigurationService;
import com.solnotix.core.services.ServiceProvider;

public class BuildToolConfigurationServiceFactory extends AbstractProviderFactory<BuildToolConfigurationService,BuildToolConfigurationServiceImpl> {

    @Override
    protected BuildToolConfigurationServiceImpl createProvider(ServiceProvider serviceProvider) {
        return new BuildToolConfigurationServiceImpl(serviceProvider);
    }

    @Override
    protected Class<BuildToolConfigurationService> getInterfaceType() {
        return BuildToolConfigurationService.class;
    }


}
