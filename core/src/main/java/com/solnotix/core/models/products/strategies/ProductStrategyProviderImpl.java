/*
 * Builds one strategy per product tile in the constructor and serves them from a map keyed by
 * ProductTileEnum.
 */
package com.solnotix.core.models.products.strategies;

import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.impl.StandardEditionSetupServiceImpl;

import java.util.HashMap;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ProductStrategyProviderImpl  extends ProviderBase implements ProductStrategyProvider {
    /**
     * Holds four entries, filled once in the constructor and not changed afterwards.
     */
    private final HashMap<ProductTileEnum, ProductStrategy> productStrategies = new HashMap<>();

    public ProductStrategyProviderImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        productStrategies.put(ProductTileEnum.COVERITY, new CoverityProductStrategy(serviceProvider));
        productStrategies.put(ProductTileEnum.BLACKDUCK, new BlackDuckProductStrategy(serviceProvider));
        productStrategies.put(ProductTileEnum.POLARIS, new PolarisProductStrategy(serviceProvider));
        productStrategies.put(ProductTileEnum.STANDARD_EDITION, new StandardEditionProductStrategy(serviceProvider, new StandardEditionSetupServiceImpl(serviceProvider)));
    }

    @Override
    public ProductStrategy getProductStrategy(ProductTileEnum product) {
        // Returns null for a tile enum that has no strategy in the map.
        return productStrategies.get(product);
    }

    @Override
    public Optional<ProductStrategy> getProductStrategyInOnboardingFlow() {
        // HashMap iteration order is unspecified, so if several products report an onboarding
        // install, which one is returned is not defined. The result is empty when none does.
        return productStrategies.values().stream().filter(it -> it.isProductInstallingInOnboardingFlow()).findFirst();
    }

}
