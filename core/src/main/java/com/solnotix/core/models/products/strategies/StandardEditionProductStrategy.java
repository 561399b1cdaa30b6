/*
 * Strategy for the Standard Edition tile, which bundles Sigma as main tool and Blackduck as
 * secondary tool under an injected setup service. It has no server types, uses empty tile texts
 * and listens to entitlement events for all products. It needs no authentication and builds its
 * own tile presenter. During onboarding it makes a main-tool retry restart the whole setup.
 */
package com.solnotix.core.models.products.strategies;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.entitlement.Authentication;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.ProductsTabView;
import com.solnotix.core.models.view.TilePresenter;
import com.solnotix.core.scan.view.StandardEditionTileViewPresenter;
import com.solnotix.core.services.ProductSetupService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class StandardEditionProductStrategy extends ProductStrategy {
    public StandardEditionProductStrategy(ServiceProvider serviceProvider,
                                          ProductSetupService productSetupService) {
        // The tooltip, analysis, description and enable texts are empty strings, so the getters
        // return blank text for this product.
        super(serviceProvider,
                productSetupService, ProductTileEnum.STANDARD_EDITION, new ArrayList<>(),
                LicensedToolsConfig.Type.Sigma, LicensedToolsConfig.Type.Blackduck,
                "", "", "",
                "",  ToolStateEventFilter.SIGMA, ToolStateEventFilter.BLACK_DUCK,
                EntitlementStateEventFilter.ALL_PRODUCTS);
    }

    @Override
    public TilePresenter createProductTilePresenter(ProductsTabView view) {
        return new StandardEditionTileViewPresenter(this.getServiceProvider(),
                getServiceProvider().getService(UiComponentFactory.class).getStandardEditionTile(view, this.getProductTileEnum()),
                createProductTileModel(), this);
    }

    @Override
    public boolean isEntitled(EntitlementStateEvent entitlementStateEvent) {
        return entitlementStateEvent.entitlement.isStandardEditionEntitled();
    }

    @Override
    public Map<LicensedToolsConfig.Type, Authentication> findAuthenticationType(Entitlement entitlement) {
        // Empty map, since this product has no tool credentials to look up.
        return Collections.emptyMap();
    }

    @Override
    public boolean isRequiresAuthentication(LicensedToolsConfig.Type toolType) {
        return false;
    }

    @Override
    public boolean continueMultiToolDownload() {
        // True only while this product is installing in onboarding. In that case retryDownload on
        // the main tool calls startSetup instead of reinstalling only the main tool.
        return this.isProductInstallingInOnboardingFlow();
    }
}
