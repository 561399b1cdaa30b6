/*
 * Forwards each notification operation to one NotificationsTabPresenter, which is created on first
 * use. bindNotificationsTabToStatusView attaches that presenter to the notifications tab view of a
 * status view. resetAsync drops the presenter; the next call then builds a new one with no view,
 * so a bind call is needed again before anything appears.
 */
package com.solnotix.core.scan;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.NotificationsTabView;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.StatusView;
import com.solnotix.core.scan.view.NotificationsTabPresenter;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.view.NotificationsPresenterProvider;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationsCoordinatorImpl extends ProviderBase implements NotificationsPresenterProvider, NotificationsCoordinator, PlugInStateProvider {
        /**
         * Stays null until getNotificationsTabPresenter first runs, and becomes null again after
         * resetAsync.
         */
        private NotificationsTabPresenter presenter;

    public NotificationsCoordinatorImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public void bindNotificationsTabToStatusView(@Nullable StatusView statusView) {
        // A null status view passes a null view to the presenter, which detaches it from any view
        // it had.
        NotificationsTabView view = statusView == null ? null : statusView.getNotificationsTabView();
        getNotificationsTabPresenter().setView(view);
    }

    @Override
    public void addOrUpdateAlert(NotificationMessage alert) {
        getNotificationsTabPresenter().addOrUpdateAlert(alert);
    }

    @Override
    public void openAuthOrToolSetupRelatedAlert(ProductTileEnum tileEnum) {
        getNotificationsTabPresenter().openAuthOrToolSetupRelatedAlert(tileEnum);
    }

    @Override
    public void hideNotificationMessagePopover() {
        getNotificationsTabPresenter().hidePopover();
    }

    @Override
    public void forceShowNotificationMessagePopover(NotificationMessage message) {
        getNotificationsTabPresenter().forceShowNotificationMessagePopover(message);
    }

    @Override
    public void removeSetupErrorNotification(LicensedToolsConfig.Type toolType) {
        getNotificationsTabPresenter().removeSetupErrorNotification(toolType);
    }

    @Override
    public NotificationsTabPresenter getNotificationsTabPresenter() {
        // Any forwarding method can trigger this creation, so alerts added before a bind still go
        // to a presenter that exists.
        if (presenter == null){
            // The presenter starts with a null second argument. A view reaches it only later,
            // through setView in bindNotificationsTabToStatusView.
            presenter = new NotificationsTabPresenter(getServiceProvider(), null);
        }
        return presenter;
    }

    @NotNull
    @Override
    public ListenableFuture<Void> resetAsync() {
        // Dropping the reference is all the reset does, and the returned future is already
        // complete.
        presenter = null;
        return MoreFutures.immediateNull();
    }
}
