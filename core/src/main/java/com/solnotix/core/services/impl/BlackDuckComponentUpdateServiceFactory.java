/*
 * Supplies the BlackDuckComponentUpdateService: createProvider builds a
 * BlackDuckComponentUpdateServiceImpl from the given service provider, and getInterfaceType names
 * the interface it is provided under.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.scan.BlackDuckComponentUpdateService;
import com.solnotix.core.services.ServiceProvider;

public class BlackDuckComponentUpdateServiceFactory extends AbstractProviderFactory<BlackDuckComponentUpdateService, BlackDuckComponentUpdateServiceImpl> {

    @Override
    protected BlackDuckComponentUpdateServiceImpl createProvider(ServiceProvider serviceProvider) {
        return new BlackDuckComponentUpdateServiceImpl(serviceProvider);
    }

    @Override
    protected Class<BlackDuckComponentUpdateService> getInterfaceType() {
        return BlackDuckComponentUpdateService.class;
    }
}
