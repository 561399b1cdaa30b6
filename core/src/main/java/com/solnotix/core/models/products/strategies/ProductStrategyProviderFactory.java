/*
 * Ties ProductStrategyProviderImpl to the ProductStrategyProvider interface. The base factory
 * calls createProvider with the service provider, and getInterfaceType names the interface the
 * result is exposed as.
 */
package com.solnotix.core.models.products.strategies;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;

public class ProductStrategyProviderFactory extends AbstractProviderFactory<ProductStrategyProvider, ProductStrategyProviderImpl> {

    @Override
    protected ProductStrategyProviderImpl createProvider(ServiceProvider serviceProvider) {
        return new ProductStrategyProviderImpl(serviceProvider);
    }

    @Override
    protected Class<ProductStrategyProvider> getInterfaceType() {
        return ProductStrategyProvider.class;
    }

}
