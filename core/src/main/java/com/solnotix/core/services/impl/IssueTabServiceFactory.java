/*
 * Gives the base factory IssueTabService as the interface type and creates an IssueTabServiceImpl
 * bound to the given service provider.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.services.ServiceProvider;

public class IssueTabServiceFactory extends AbstractProviderFactory<IssueTabService, IssueTabServiceImpl> {
  @Override
  protected IssueTabServiceImpl createProvider(ServiceProvider serviceProvider) {
    return new IssueTabServiceImpl(serviceProvider);
  }

  @Override
  protected Class<IssueTabService> getInterfaceType() {
    return IssueTabService.class;
  }
}
