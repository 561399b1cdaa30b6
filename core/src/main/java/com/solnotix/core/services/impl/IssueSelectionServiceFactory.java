/*
 * Gives the base factory IssueSelectionService as the interface type and a way to build an
 * IssueSelectionServiceImpl for a given service provider.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.services.ServiceProvider;

public class IssueSelectionServiceFactory extends AbstractProviderFactory<IssueSelectionService, IssueSelectionServiceImpl> {

  @Override
  protected IssueSelectionServiceImpl createProvider(ServiceProvider serviceProvider) {
    return new IssueSelectionServiceImpl(serviceProvider);
  }

  @Override
  protected Class<IssueSelectionService> getInterfaceType() {
    return IssueSelectionService.class;
  }
}
