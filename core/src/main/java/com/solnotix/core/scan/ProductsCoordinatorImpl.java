package com.solnotix.core.scan;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.ProductsTabModel;
import com.solnotix.core.models.view.ProductsTabView;
import com.solnotix.core.models.view.StatusView;
import com.solnotix.core.models.view.TilePresenter;
import com.solnotix.core.scan.view.ProductsTabPresenter;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.view.ProductsTabPresenterProvider;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the notifications coordinator, resetAsync here keeps the presenter and its state.
 */
public class ProductsCoordinatorImpl extends ProviderBase implements ProductsCoordinator, ProductsTabPresenterProvider, PlugInStateProvider {

    private ProductsTabPresenter productsTabPresenter;
    /**
     * The same provider passed to the base class, kept to look up the StatusViewPresenterProvider
     * when binding a view.
     */
    private ServiceProvider serviceProvider;

    // Created by ProductsCoordinatorFactory.
    ProductsCoordinatorImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        this.serviceProvider = serviceProvider;
    }

    @NotNull
    public ProductsTabPresenter getPresenter() {
        // Never replaces an existing presenter; it creates one only when none exists yet.
        return getPresenter(null, false);
    }

    /**
     * Handles these cases:
     * P doesn't exist or forceUpdateView is true, then P will be created with the provided view (which may be null).
     * P exists and forceUpdateView is false, then the existing P is returned.
     * In either case, if P has no view, it is bound to the view of the current status view, if there is one.
     * @param view The visual ui representation of the presenter.
     * @param forceUpdateView True to force update the current view, false to not force the update.
     * @return The presenter.
     */
    private synchronized ProductsTabPresenter getPresenter(@Nullable StatusView view, boolean forceUpdateView) {
        // The method is synchronized, so creation and view binding happen under the instance lock.
        // A forced update throws away the current presenter and builds a new one over a fresh
        // ProductsTabModel, so state held in the old model is lost.
        if (forceUpdateView || productsTabPresenter == null) {
            ProductsTabView productsTabView = null;
            // A null status view still yields a presenter, just one with no view.
            if (view != null) {
                productsTabView = view.getProductsTabView();
            }
            productsTabPresenter = new ProductsTabPresenter(getServiceProvider(), productsTabView, new ProductsTabModel());
        }

        // The presenter may have been created with a null view before the view was set, so take the view
        // from the status view presenter when one is available.
        if (!productsTabPresenter.hasView()) {
            // If the status view provider has no view yet, the presenter stays viewless and this
            // lookup repeats on the next call.
            StatusViewPresenterProvider statusViewPresenterProvider = serviceProvider.getService(StatusViewPresenterProvider.class);
            StatusView statusView = statusViewPresenterProvider.getStatusView();
            if (statusView != null) {
                productsTabPresenter.setView(statusView.getProductsTabView());
            }
        }

        return productsTabPresenter;
    }

    /**
     * Always recreates the presenter, even when the status view is the same one already bound.
     */
    @Override
    public void bindProductsTabToStatusView(@Nullable StatusView statusView) {
        // Recreate the presenter bound to the given status view.
        getPresenter(statusView, true);
    }

    @NotNull
    @Override
    public ListenableFuture<Void> resetAsync() {
        // Nothing is reset; the presenter and its model survive.
        return MoreFutures.immediateNull();
    }

    @Override
    public void forceShowProductsTab() {
        // Each delegating method goes through getPresenter so a missing view is picked up from the
        // status view before use.
        getPresenter().forceShowProductsTab();
    }

    @Override
    public void updateStandardEditionTile() {
        // Force a tile update.
        getPresenter().getTilePresenter(ProductTileEnum.STANDARD_EDITION).updateTile();
    }

    @Override
    public void showBeginningInstallation(ProductTileEnum tileEnum){
        getPresenter().showBeginningInstallation(tileEnum);
    }

    @Override
    public void updateDownloadPopOver(NotificationMessage notificationMessage) {
        getPresenter().updateDownloadPopover(notificationMessage);
    }

    @Override
    public void showWelcomeMessage() {
        getPresenter().showWelcomeMessage();
    }

    @Override
    public void showCustomWorkingDirectoryMessage(final String configFilePath, final String errorText, final Runnable onContinueAction) {
        getPresenter().showCustomWorkingDirMessage(configFilePath, errorText, onContinueAction);
    }

    @Override
    public void showSetupErrorMessage(final NotificationMessage notificationMessage) {
        getPresenter().showErrorMessage(notificationMessage);
    }

    @Override
    public void showLicenseDetailsPopover(StandardEditionLicense license) { getPresenter().showLicenseDetailsPopover(license); }

    @Override
    public void showAddLicensePopover() {
        getPresenter().showAddLicensePopOver();
    }

    @Override
    public void showEmailVerificationPopover() {
        getPresenter().showEmailVerificationPopOver();
    }

    @Override
    public void hideCurrentPopover() {
        getPresenter().hidePopover();
    }

    @Override
    public TilePresenter getTilePresenter(ProductTileEnum tileEnum){
        return getPresenter().getTilePresenter(tileEnum);
    }

    @Override
    public void showUpdatePopover(LicensedToolsConfig.Type toolType, String newVersion, Runnable updateToolCallback) {
        getPresenter().showUpdatePopover(toolType, newVersion, updateToolCallback);
    }

    @Override
    public void productEntitlementCheckComplete() {
        getPresenter().productEntitlementCheckComplete();
    }

    @Override
    public void productEntitlementCheckStarting() {
        getPresenter().productEntitlementCheckStarting();
    }
}
