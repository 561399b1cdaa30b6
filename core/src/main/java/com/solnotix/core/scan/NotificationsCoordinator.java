/*
 * Declares the alert and popover operations for the notifications tab, and exposes the presenter
 * that backs them.
 */
package com.solnotix.core.scan;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.scan.view.NotificationsTabPresenter;

public interface NotificationsCoordinator {
    void addOrUpdateAlert(NotificationMessage alert);

    void hideNotificationMessagePopover();

    void openAuthOrToolSetupRelatedAlert(ProductTileEnum tileEnum);

    void forceShowNotificationMessagePopover(NotificationMessage message);

    void removeSetupErrorNotification(LicensedToolsConfig.Type toolType);

    /**
     * Gives direct access to the presenter behind the other operations, so callers can reach
     * presenter features not wrapped here.
     */
    NotificationsTabPresenter getNotificationsTabPresenter();
}
