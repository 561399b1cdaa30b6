/*
 * Creates IssuesPresenterProviderImpl around the supplied ServiceProvider and names
 * IssuesPresenterProvider as the interface type, in the same AbstractProviderFactory pattern as
 * the other factories.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.IssuesPresenterProvider;

public class IssuesPresenterProviderFactory extends AbstractProviderFactory<IssuesPresenterProvider, IssuesPresenterProviderImpl> {

    @Override
    protected IssuesPresenterProviderImpl createProvider(ServiceProvider serviceProvider) {
        return new IssuesPresenterProviderImpl(serviceProvider);
    }

    @Override
    protected Class<IssuesPresenterProvider> getInterfaceType() {
        return IssuesPresenterProvider.class;
    }
}
