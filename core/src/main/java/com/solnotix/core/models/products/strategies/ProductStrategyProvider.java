/*
 * Contract for looking up product strategies, either by tile enum or by the product currently
 * installing in onboarding.
 */
package com.solnotix.core.models.products.strategies;

import com.solnotix.core.models.view.ProductTileEnum;

import java.util.Optional;

public interface ProductStrategyProvider {
    ProductStrategy getProductStrategy(ProductTileEnum product);

    Optional<ProductStrategy> getProductStrategyInOnboardingFlow();
}
