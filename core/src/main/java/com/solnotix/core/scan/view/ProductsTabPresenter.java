/*
 * Drives the products tab: it builds one tile presenter per product, toggles the product alert
 * panel on entitlement events, and shows popovers over the tab view. The popovers cover welcome,
 * installation progress, license, email verification, errors, updates and the working directory.
 * Tile presenters are created by main-thread tasks and kept in insertion order, which
 * setProductTiles uses for layout. productEntitlementCheckStarting shows a spinner, and
 * productEntitlementCheckComplete lays out the tiles and the products panel. The presenter of the
 * last popover shown is kept so download notifications can reach it until hidePopover clears it.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.products.strategies.ProductStrategyProvider;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.models.view.PopoverDisplayingView;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.ProductTileView;
import com.solnotix.core.models.view.ProductsTabModel;
import com.solnotix.core.models.view.ProductsTabView;
import com.solnotix.core.models.view.StatusViewTabEnum;
import com.solnotix.core.models.view.TilePresenter;
import com.solnotix.core.services.OpenPreferencePageService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.product.EntitlementStateEventListener;
import com.solnotix.core.services.feature.FeatureService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProductsTabPresenter extends AbstractViewPresenter<ProductsTabView, ProductsTabModel> {
    private static final CSLogger logger = Logger.getLogger(ProductsTabPresenter.class.getName());
    /**
     * Presenter of the most recently shown popover; null before any is shown and after
     * hidePopover. Only updateDownloadPopover reads it.
     */
    private PopoverPresenter<?, ?> currentPopoverPresenter = null;
    /**
     * Insertion-ordered, so tiles are laid out in the order their presenters were put; this map is
     * written only by addTilePresenter tasks.
     */
    private final Map<ProductTileEnum, TilePresenter> tilePresenters = new LinkedHashMap<>();

    public ProductsTabPresenter(@NotNull ServiceProvider serviceProvider, @Nullable ProductsTabView view, @Nullable ProductsTabModel model) {
        super(serviceProvider, view, model);

        // Listens for entitlement changes of all products; the handler moves its work to a
        // background thread.
        serviceProvider.getService(PluginEventService.class).addPluginEventListener((EntitlementStateEventListener) event -> handleEntitlementEvent(event),
                EntitlementStateEventFilter.ALL_PRODUCTS);
        // Each call only schedules creation on the main thread, so the map may still be empty when
        // the constructor returns. A product is skipped if there is no view when its task runs.
        addTilePresenter(ProductTileEnum.STANDARD_EDITION);
        // Only add Polaris if feature is enabled
        if (serviceProvider.getService(FeatureService.class).localViewEnabled()) {
            addTilePresenter(ProductTileEnum.POLARIS);
        }
        addTilePresenter(ProductTileEnum.COVERITY);
        addTilePresenter(ProductTileEnum.BLACKDUCK);
    }

    @Override
    protected void initView(ProductsTabModel model) {
        // These Runnables look up their services when clicked, not while the view is being
        // initialised.
        final Runnable onContactSupportLinkClicked = () -> getServiceProvider().getService(UrlService.class).getContactSupportAction();
        final Runnable onDocumentationClicked = () -> getServiceProvider().getService(UrlService.class).getDocumentationAction();
        final Runnable onConfigureProxyLinkClicked = () -> getServiceProvider().getService(OpenPreferencePageService.class)
                .openPreferencePage(OpenPreferencePageService.PreferencePageEnum.PROXY_CONFIGURATION_PAGE);

        getView().ifPresent(view -> {
            view.setModel(model);
            view.setOnContactSupportLinkClickedAction(onContactSupportLinkClicked);
            view.setOnDocumentationLinkClickedAction(onDocumentationClicked);
            view.setOnConfigureProxyLinkClickedAction(onConfigureProxyLinkClicked);
        });
    }

    /**
     * Collects each presenter's tile in map order and hands the whole list to the view in one
     * call; only productEntitlementCheckComplete calls this.
     */
    private void setProductTiles(@NotNull ProductsTabView view) {
        final ArrayList<ProductTileView> productTileComponents = new ArrayList<>();

        for (final TilePresenter presenter : tilePresenters.values()) {
            productTileComponents.add(presenter.getTile());
        }

        view.layoutProductTiles(productTileComponents);
    }

    public void forceShowProductsTab() {
        getServiceProvider().getService(StatusViewPresenterProvider.class).openSelectedNavigationPanel(StatusViewTabEnum.PRODUCTS);
    }

    /**
     * Reads and updates the model off the main thread and touches the view only on the main
     * thread. The view is updated only when setAnyProductReadyToScan reports a change.
     */
    private void handleEntitlementEvent(EntitlementStateEvent entitlementStateEvent) {
        Threading.runOnBackgroundThreadAsync(ignored -> {
            getModel().ifPresent(model -> {
                if (model.setAnyProductReadyToScan(entitlementStateEvent.entitlement.isAnyProductReadyToScan())) {
                    // The alert panel is visible exactly when no product is ready. For example,
                    // readiness going from true to false sets alertPanelVisible to true.
                    final boolean alertPanelVisible = !model.isAnyProductReadyToScan();
                    Fluent.beginOnMainThread().then((Runnable) () -> getView().ifPresent(
                            view -> view.updateVisibilityOfProductAlertPanel(alertPanelVisible)));
                }
            });
            return null;
        });
    }

    /**
     * After this, updateDownloadPopover drops notifications until another popover is shown.
     */
    public void hidePopover() {
        getView().ifPresent(PopoverDisplayingView::hidePopover);
        currentPopoverPresenter = null;
    }

    public void showBeginningInstallation(ProductTileEnum product) {
        getView().ifPresent(view -> {
            currentPopoverPresenter = getUiComponentService().showDownloadPopover(view,
                    NotificationMessageUtils.newBeginningInstallationMessage(getServiceProvider(), product.getName()));

            showPopoverIfNotShown(view);
        });
    }

    /**
     * Calls showPopover only when none is visible, so an open popover stays open while
     * currentPopoverPresenter is replaced.
     */
    private void showPopoverIfNotShown(ProductsTabView view) {
        if (!view.isPopoverVisible()) {
            view.showPopover();
        }
    }

    /**
     * Routes the notification only to the latest popover presenter; with no view or after
     * hidePopover it is silently ignored.
     */
    public void updateDownloadPopover(NotificationMessage notification) {
        getView().ifPresent(view -> {
            if (currentPopoverPresenter != null) {
                currentPopoverPresenter.parseNotification(notification);
            }
        });
    }

    private UiComponentFactory getUiComponentService() {
        return getServiceProvider().getService(UiComponentFactory.class);
    }

    public void showWelcomeMessage() {
        getView().ifPresent(view -> {
            currentPopoverPresenter = getUiComponentService().showWelcomePopover(view,
                    NotificationMessageUtils.newWelcomeMessage(getServiceProvider()));

            showPopoverIfNotShown(view);
        });
    }

    public void showCustomWorkingDirMessage(String currentWorkingDirectory, String problem, Runnable onContinueCallback) {
        getView().ifPresent(view -> {
            currentPopoverPresenter = getUiComponentService().showWorkingDirectoryPopover(view, currentWorkingDirectory, problem, onContinueCallback);
            // Unlike the other popovers, this one calls showPopover even when a popover is already
            // visible.
            view.showPopover();
        });

    }

    private void handleAddLicenceMessage(NotificationMessage message) {
        getView().ifPresent(view -> {
            currentPopoverPresenter = getUiComponentService().showAddLicensePopover(view, message);
            showPopoverIfNotShown(view);
        });

    }

    private void handleEmailVerificationMessage(NotificationMessage message) {
        getView().ifPresent(view -> {
            currentPopoverPresenter = getUiComponentService().showEmailVerificationPopover(view, message);
            showPopoverIfNotShown(view);
        });
    }

    public void showErrorMessage(NotificationMessage message) {
        getView().ifPresent(view -> {
            currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, message);
            showPopoverIfNotShown(view);
        });

    }

    public void showLicenseDetailsPopover(StandardEditionLicense license) {
        // The message is built before the view check, so it is created even when there is no view.
        final NotificationMessage message = new NotificationMessage(
                NotificationMessageUtils.newLicenseDetailsMessage(license, getServiceProvider()));

        getView().ifPresent(view -> {
            currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, message);
            showPopoverIfNotShown(view);
        });
    }

    public void showAddLicensePopOver() {

        // The view check is repeated inside handleAddLicenceMessage; the message is built only
        // when a view exists.
        getView().ifPresent(view ->
                handleAddLicenceMessage(NotificationMessageUtils.newAddLicenseMessage(getServiceProvider()))
        );
    }

    public void showEmailVerificationPopOver() {

        getView().ifPresent(view ->
                handleEmailVerificationMessage(NotificationMessageUtils.newEmailVerificationMessage(getServiceProvider()))
        );
    }

    /**
     * Returns null for a product without a presenter. Examples are POLARIS when localViewEnabled
     * was false, or any product whose main-thread creation task has not run yet.
     */
    public TilePresenter getTilePresenter(ProductTileEnum product) {
        return tilePresenters.get(product);
    }

    private void addTilePresenter(ProductTileEnum product) {
        Fluent.beginOnMainThread().thenAsync(ignored -> {
            getView().ifPresent(view -> {
                // The product's strategy creates the tile presenter bound to this tab view.
                final ProductStrategy strategy = getServiceProvider().getService(ProductStrategyProvider.class).getProductStrategy(product);
                tilePresenters.put(product, strategy.createProductTilePresenter(view));
            });

            // Returns an already completed future, so the chain does not wait on anything after
            // the put.
            return Futures.immediateVoidFuture();
        });
    }

    public void showUpdatePopover(LicensedToolsConfig.Type tool, String version, Runnable updateToolAction) {
        getView().ifPresent(view ->  {
            currentPopoverPresenter = getUiComponentService().showUpdatePopover(view, tool, version, updateToolAction);
            showPopoverIfNotShown(view);
        });
    }

    public void productEntitlementCheckComplete() {
        // flatMap requires both a model and a view. The tiles are laid out before the products
        // panel is displayed with the model's readiness flag.
        getModel().flatMap(model -> getView()).ifPresent(this::setProductTiles);
        getModel().ifPresent(model -> {
            final boolean anyProductReadyToScan = model.isAnyProductReadyToScan();
            getView().ifPresent(productsTabView -> productsTabView.displayProductsPanel(anyProductReadyToScan));
        });
    }

    public void productEntitlementCheckStarting() {
        // The spinner is shown on the main thread, whereas productEntitlementCheckComplete calls
        // the view on the caller's thread.
        Fluent.beginOnMainThread().then((Runnable) () -> {
            getView().ifPresent(ProductsTabView::displaySpinner);
        });
    }

    public boolean hasView() {
        return getView().isPresent();
    }
}
