/*
 * Supplies the contributing detail presenter provider to the provider factory base by naming both
 * the interface and the concrete class.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.ContributingDetailPresenterProvider;

/**
 * Factory class for creating {@link ContributingDetailPresenterProviderImpl} instances.
 */
public class ContributingDetailPresenterProviderFactory extends
        AbstractProviderFactory<ContributingDetailPresenterProvider, ContributingDetailPresenterProviderImpl> {
    /**
     * {@inheritDoc}.
     */
    @Override
    protected ContributingDetailPresenterProviderImpl createProvider(ServiceProvider serviceProvider) {
        // A new provider is built per call, so each one gets its own presenter, created lazily.
        return new ContributingDetailPresenterProviderImpl(serviceProvider);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected Class<ContributingDetailPresenterProvider> getInterfaceType() {
        return ContributingDetailPresenterProvider.class;
    }

}
