/*
 * Supplies AuthenticationServiceImpl, built with the service provider, as the
 * AuthenticationService implementation through AbstractProviderFactory's two hooks.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.ServiceProvider;

public class AuthenticationServiceFactory extends AbstractProviderFactory<AuthenticationService, AuthenticationServiceImpl>
{
	@Override
	protected AuthenticationServiceImpl createProvider(ServiceProvider serviceProvider)
	{
		return new AuthenticationServiceImpl(serviceProvider);
	}

	@Override
	protected Class<AuthenticationService> getInterfaceType()
	{
		return AuthenticationService.class;
	}
}
