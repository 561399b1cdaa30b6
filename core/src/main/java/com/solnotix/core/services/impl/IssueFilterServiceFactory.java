/*
 * Supplies IssueFilterServiceImpl as the provider registered under the IssueFilterService
 * interface, creating each instance from the given ServiceProvider.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.scan.IssueFilterService;
import com.solnotix.core.services.ServiceProvider;

public class IssueFilterServiceFactory extends AbstractProviderFactory<IssueFilterService, IssueFilterServiceImpl> {
    @Override
    protected IssueFilterServiceImpl createProvider(ServiceProvider serviceProvider) {
        return new IssueFilterServiceImpl(serviceProvider);
    }

    @Override
    protected Class<IssueFilterService> getInterfaceType() {
        return IssueFilterService.class;
    }
}
