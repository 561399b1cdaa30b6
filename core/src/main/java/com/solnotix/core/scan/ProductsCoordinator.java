/*
 * Declares the products tab operations: showing popovers and messages, updating tiles, and marking
 * when a product entitlement check starts and finishes.
 */
package com.solnotix.core.scan;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.TilePresenter;

public interface ProductsCoordinator {
    void forceShowProductsTab();

    void updateStandardEditionTile();

    void showBeginningInstallation(ProductTileEnum tileEnum);

    void updateDownloadPopOver(NotificationMessage notificationMessage);

    void showAddLicensePopover();

    void showEmailVerificationPopover();

    void hideCurrentPopover();

    void showWelcomeMessage();

    /**
     * The Runnable is passed along for the message to run when the user chooses to continue.
     */
    void showCustomWorkingDirectoryMessage(final String configFilePath, final String errorText, final Runnable onContinueAction);

    void showSetupErrorMessage(final NotificationMessage notificationMessage);

    void showLicenseDetailsPopover(StandardEditionLicense license);

    /**
     * Gives access to the presenter of one product tile, chosen by the enum value.
     */
    TilePresenter getTilePresenter(ProductTileEnum tileEnum);

    /**
     * The tool type, the new version string and the callback all reach the popover, and the
     * callback is what performs the tool update.
     */
    void showUpdatePopover(LicensedToolsConfig.Type toolType, String newVersion, Runnable updateToolCallback);

    /**
     * Pairs with productEntitlementCheckStarting, which is called before it when a check begins.
     */
    void productEntitlementCheckComplete();

    void productEntitlementCheckStarting();
}
