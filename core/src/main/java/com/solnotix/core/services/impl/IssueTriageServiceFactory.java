/*
 * Builds IssueTriageServiceImpl around the given ServiceProvider and reports IssueTriageService as
 * the interface type it serves, using the AbstractProviderFactory pattern.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.scan.IssueTriageService;
import com.solnotix.core.services.ServiceProvider;

public class IssueTriageServiceFactory extends AbstractProviderFactory<IssueTriageService, IssueTriageServiceImpl> {
    @Override
    protected IssueTriageServiceImpl createProvider(ServiceProvider serviceProvider) {
        return new IssueTriageServiceImpl(serviceProvider);
    }

    @Override
    protected Class<IssueTriageService> getInterfaceType() {
        return IssueTriageService.class;
    }
}
