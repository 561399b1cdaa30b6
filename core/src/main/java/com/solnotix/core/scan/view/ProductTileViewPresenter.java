/*
 * Presents a single product tile. Entitlement events update the tile model, and only when the
 * model reports a change are the new entitled or authentication state pushed to the view.
 * Construction sets the product-info tooltip from the strategy. initView wires the enable button
 * and the pencil icon, which both open the authentication preference page for the server type
 * matching the model's product tile enum. Every view call in this class is posted asynchronously
 * to the main thread, while model updates run on the calling thread.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.core.models.entitlement.Authentication;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.view.EnterpriseProductTileView;
import com.solnotix.core.models.view.ProductTileModel;
import com.solnotix.core.services.OpenPreferencePageService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ProductTileViewPresenter extends AbstractTileViewPresenter<EnterpriseProductTileView> {

    public ProductTileViewPresenter(@NotNull ServiceProvider serviceProvider,
            @NotNull EnterpriseProductTileView view,
            @NotNull ProductTileModel model, @NotNull ProductStrategy strategy) {
        super(serviceProvider, view, model, strategy);
        // Runs after super(...) so that the view and strategy it reads are already in place.
        setupView();

    }

    /**
     * Acts only when setAuthentication reports a change, so repeating the same information
     * refreshes nothing.
     */
    private void onAuthenticationStateChanged(LicensedToolsConfig.Type type, Authentication serverInformation) {
        getModel().ifPresent(model -> {
            if (model.setAuthentication(serverInformation)) {
                getView().ifPresent(view ->
                        Threading.runOnMainThreadAsync(ignored -> {
                            view.onServerInformationChanged(model.isEntitled(), serverInformation);
                            return null;
                        })
                );
                // A null or unsuccessful authentication passes false to the boolean overload.
                onAuthenticationStateChanged(type, serverInformation != null && serverInformation.isSuccessful());
            }
        });
    }

    @Override
    public void initView(ProductTileModel model) {
        super.initView(model);
        getView().ifPresent(view -> Threading.runOnMainThreadAsync(ignored -> {
            view.setEnableButtonAction(this::enableProductAction);
            view.setOnPencilIconClicked(this::onPencilIconClicked);
            return null;
        }));
    }

    private void setupView() {
        setProductInfoToolTip();
    }

    private void setProductInfoToolTip() {
        getView().ifPresent(view -> Threading.runOnMainThreadAsync(ignored -> {
            view.setProductInfoToolTip(strategy.getProductInfoToolTip());
            return null;
        }));
    }

    @Override
    public void handleEntitlementEvent(EntitlementStateEvent entitlementStateEvent) {

        getModel().ifPresent(model -> {
            // setEntitled returns whether the value changed, so listeners and the view are told
            // only on a real transition.
            if (model.setEntitled(strategy.isEntitled(entitlementStateEvent))) {
                onEntitlementChanged(model.isEntitled());
                getView().ifPresent(view -> Threading.runOnMainThreadAsync((ignored) -> {
                    view.onEntitlementChanged(model.isEntitled());
                    return null;
                }));
            }
            // Runs on every entitlement event, whether or not entitlement changed, making one
            // authentication update per tool type in the returned map.
            Map<LicensedToolsConfig.Type, Authentication> authenticationForStrategy = strategy
                    .findAuthenticationType(entitlementStateEvent.entitlement);
            authenticationForStrategy.forEach(this::onAuthenticationStateChanged);
        });
    }

    private void onPencilIconClicked() {
        productTileEnumToServerType();
    }

    private void enableProductAction() {
        productTileEnumToServerType();
    }

    /**
     * BLACKDUCK and any other constant fall through to BlackDuckHub, so only COVERITY and POLARIS
     * get their own server types.
     */
    private void productTileEnumToServerType() {
        getModel().ifPresent(model -> {
            ServerType type;
            switch (model.getProductTileEnum()) {
            case COVERITY:
                type = ServerType.CoverityConnect;
                break;
            case POLARIS:
                type = ServerType.Polaris;
                break;
            case BLACKDUCK:
            default:
                type = ServerType.BlackDuckHub;
                break;
            }
            getServiceProvider().getService(OpenPreferencePageService.class).openAuthenticationPreferencePage(type);
        });
    }

    public enum ServerIcon {
        Cloud, Warning
    }

}
