/*
 * Gives AbstractProviderFactory the StartupService interface type and builds a StartupServiceImpl
 * bound to the supplied service provider.
 */
package com.solnotix.core.services.startup;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;
import com.solnotix.core.services.startup.internal.StartupServiceImpl;

public class StartupServiceFactory extends AbstractProviderFactory<StartupService, StartupServiceImpl> {

    @Override
    protected StartupServiceImpl createProvider(ServiceProvider serviceProvider) {
        return new StartupServiceImpl(serviceProvider);
    }

    @Override
    protected Class<StartupService> getInterfaceType() {
        // This type must be the interface that StartupServiceImpl implements, as the generic
        // bounds require.
        return StartupService.class;
    }
}
