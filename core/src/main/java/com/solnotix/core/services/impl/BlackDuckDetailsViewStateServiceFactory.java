/*
 * Supplies the BlackDuckDetailsViewStateService: createProvider builds the implementation from the
 * given service provider, and getInterfaceType names the interface it serves.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.BlackDuckDetailsViewStateService;

public class BlackDuckDetailsViewStateServiceFactory
		extends AbstractProviderFactory<BlackDuckDetailsViewStateService, BlackDuckDetailsViewStateServiceImpl> {

	@Override
	protected BlackDuckDetailsViewStateServiceImpl createProvider(ServiceProvider serviceProvider) {
		return new BlackDuckDetailsViewStateServiceImpl(serviceProvider);
	}

	@Override
	protected Class<BlackDuckDetailsViewStateService> getInterfaceType() {
		return BlackDuckDetailsViewStateService.class;
	}

}
