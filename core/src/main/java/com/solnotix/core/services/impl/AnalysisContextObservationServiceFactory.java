/*
 * Supplies AnalysisContextObservationServiceImpl, built with the service provider, as the
 * implementation of AnalysisContextObservationService through AbstractProviderFactory's
 * createProvider and getInterfaceType hooks.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.ServiceProvider;

public class AnalysisContextObservationServiceFactory extends AbstractProviderFactory<AnalysisContextObservationService, AnalysisContextObservationServiceImpl>
{
	@Override
	protected AnalysisContextObservationServiceImpl createProvider(ServiceProvider serviceProvider)
	{
		return new AnalysisContextObservationServiceImpl(serviceProvider);
	}

	@Override
	protected Class<AnalysisContextObservationService> getInterfaceType()
	{
		return AnalysisContextObservationService.class;
	}
}
