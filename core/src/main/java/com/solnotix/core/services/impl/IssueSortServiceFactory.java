/*
 * Gives the base factory IssueSortService as the interface type and builds an IssueSortServiceImpl
 * for the service provider it receives.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.services.ServiceProvider;

public class IssueSortServiceFactory extends AbstractProviderFactory<IssueSortService, IssueSortServiceImpl> {

  @Override
  protected IssueSortServiceImpl createProvider(ServiceProvider serviceProvider) {
    return new IssueSortServiceImpl(serviceProvider);
  }

  @Override
  protected Class<IssueSortService> getInterfaceType() {
    return IssueSortService.class;
  }

}
