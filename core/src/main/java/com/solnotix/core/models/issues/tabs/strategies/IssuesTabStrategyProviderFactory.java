/*
 * Plugs the tab strategy provider into the shared provider-factory base: createProvider builds an
 * IssuesTabStrategyProviderImpl around the given ServiceProvider, and getInterfaceType reports
 * IssuesTabStrategyProvider as the interface that instance stands for.
 */
package com.solnotix.core.models.issues.tabs.strategies;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;

public class IssuesTabStrategyProviderFactory
        extends AbstractProviderFactory<IssuesTabStrategyProvider, IssuesTabStrategyProviderImpl> {
    @Override
    protected IssuesTabStrategyProviderImpl createProvider(ServiceProvider serviceProvider) {
        return new IssuesTabStrategyProviderImpl(serviceProvider);
    }

    @Override
    protected Class<IssuesTabStrategyProvider> getInterfaceType() {
        return IssuesTabStrategyProvider.class;
    }
}
