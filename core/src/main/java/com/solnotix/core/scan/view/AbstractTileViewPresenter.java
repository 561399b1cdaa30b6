/*
 * Presents a product tile by building one ToolDetailsPresenter per tool the product strategy
 * defines and passing entitlement, authentication and availability changes on to them. The
 * constructor creates the main tool's presenter, adds a secondary one or hides its section, and
 * subscribes to entitlement events that match the strategy's filter, delivering them to
 * handleEntitlementEvent. All of this happens only when a view is present. Subclasses call the
 * protected on... methods to push state changes out to the tool presenters.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.models.tools.ToolDetailsModel;
import com.solnotix.core.models.view.ProductTileModel;
import com.solnotix.core.models.view.ProductTileView;
import com.solnotix.core.models.view.TilePresenter;
import com.solnotix.core.models.view.ToolDetailsView;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.product.EntitlementStateEventListener;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;
import com.solnotix.core.services.view.AbstractViewPresenter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTileViewPresenter<TView extends ProductTileView>
    extends AbstractViewPresenter<TView, ProductTileModel>
    implements TilePresenter {

    protected final ProductStrategy strategy;
    /**
     * Keyed by tool type. Insertion order puts the main tool first, so the broadcast loops update
     * main before secondary. The map stays empty when the presenter has no view, and then every
     * on... method does nothing.
     */
    private final Map<LicensedToolsConfig.Type, ToolDetailsPresenter> toolDetailsPresenters = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param serviceProvider
     * @param view
     */
    protected AbstractTileViewPresenter(@NotNull ServiceProvider serviceProvider,
                                        @NotNull TView view,
                                        @NotNull ProductTileModel model,
                                        ProductStrategy strategy) {
        super(serviceProvider, view, model);

        this.strategy = strategy;

        // A tool's presenter starts authenticated exactly when the strategy says that tool does
        // not require authentication; entitlement and availability are copied from the model at
        // construction time.
        getView().ifPresent(notNullView -> {
            // Storing main tool detail presenter
            toolDetailsPresenters.put(
                strategy.getMainTool(),
                createToolDetailPresenter(
                    strategy.getMainToolFilter(),
                    notNullView.getMainToolDetails(),
                    model.getMainToolInfo(),
                    model.isEntitled(),
                    !strategy.isRequiresAuthentication(strategy.getMainTool()),
                    model.isAvailable(),
                    strategy::updateOrInstallMainTool
                )
            );

            // Without a secondary tool the view's secondary section is hidden and the map holds
            // only the main tool, so later broadcasts reach one presenter.
            if (strategy.hasSecondaryTool()) {
                // Storing secondary tool detail presenter, if the product strategy has one
                toolDetailsPresenters.put(
                    strategy.getSecondaryTool(),
                    createToolDetailPresenter(
                        strategy.getSecondaryToolFilter(),
                        notNullView.getSecondaryToolDetails(),
                        model.getSecondaryToolInfo(),
                        model.isEntitled(),
                        !strategy.isRequiresAuthentication(strategy.getSecondaryTool()),
                        model.isAvailable(),
                        strategy::updateOrInstallSecondaryTool
                    )
                );
            } else {
                // Otherwise, hide the secondaryToolDetails on the view
                notNullView.hideSecondaryToolDetails();
            }

            // Subscribe to plugin events based on strategy's entitlementStateFilter
            getServiceProvider().getService(PluginEventService.class)
                .addPluginEventListener(
                    (EntitlementStateEventListener) event -> handleEntitlementEvent(event),
                    strategy.getEntitlementStateFilter()
                );
        });
    }

    @Override
    public TView getTile() {
        // Optional.get throws NoSuchElementException when the presenter was built without a view.
        return getView().get();
    }

    /**
     * Each tool gets its own ToolDetailsModel instance, built from that tool's info and the flags
     * passed in.
     */
    private ToolDetailsPresenter createToolDetailPresenter(ToolStateEventFilter filter, ToolDetailsView view, InstalledToolInfo toolInfo, boolean entitled, boolean authenticated, boolean available, Runnable updateOrInstallAction) {
        ToolDetailsModel toolDetailsModel = new ToolDetailsModel(toolInfo, entitled, authenticated, available);
        return new ToolDetailsPresenter(getServiceProvider(), view, toolDetailsModel, filter, updateOrInstallAction);
    }

    protected void onEntitlementChanged(boolean entitled) {
        for (ToolDetailsPresenter toolDetailsPresenter : toolDetailsPresenters.values()) {
            toolDetailsPresenter.onEntitlementChanged(entitled);
        }
    }
    protected void onAuthenticationStateChanged(LicensedToolsConfig.Type type, boolean isAuthenticated) {
        // A type with no stored presenter, such as a secondary type on a product with only a main
        // tool, is ignored without error.
        Optional.ofNullable(toolDetailsPresenters.get(type))
                .ifPresent((toolPresenter) -> toolPresenter.onAuthenticationChanged(isAuthenticated));
    }
    protected void onAvailabilityChanged(boolean available) {
        for (ToolDetailsPresenter toolDetailsPresenter : toolDetailsPresenters.values()) {
            toolDetailsPresenter.onAvailabilityChanged(available);
        }
    }
}
