/*
 * Presents the notifications tab: it keeps notification alerts in a NotificationsTabModel, mirrors
 * them into a NotificationsTabView, and opens popovers for alerts through UiComponentFactory.
 * Incoming messages enter through addOrUpdateAlert. Setup messages are routed by state to the
 * update, success, error or download handlers, and other messages are added as alerts directly; in
 * both cases PluginStateService listeners are then notified. The field currentPopoverPresenter is
 * the state all handlers share: they inspect its message to decide whether to refresh, replace or
 * hide the popover, and hidePopover clears it. Model changes go through addAlert, removeAlert or
 * removeSetupErrorNotification, which resync the view and restore the selected alert.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.models.view.NotificationsTabModel;
import com.solnotix.core.models.view.NotificationsTabView;
import com.solnotix.core.models.view.PopoverDisplayingView;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.StatusViewTabEnum;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.impl.ToolStateService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationsTabPresenter extends AbstractViewPresenter<NotificationsTabView, NotificationsTabModel> {
    private static final CSLogger logger = Logger.getLogger(NotificationsTabPresenter.class);
    /**
     * Popover most recently opened by this presenter, or null after hidePopover. Handlers compare
     * its message with incoming ones, so it must track what the view is showing.
     */
    private PopoverPresenter<?, ?> currentPopoverPresenter;

    /**
     * The view may be null; every view-dependent step goes through getView().ifPresent and is
     * skipped when no view is attached.
     */
    public NotificationsTabPresenter(@NotNull ServiceProvider serviceProvider, @Nullable NotificationsTabView view) {
        super(serviceProvider, view, new NotificationsTabModel());
    }

    /**
     * Looks the factory up on each call rather than caching it.
     */
    private UiComponentFactory getUiComponentService() {
        return getServiceProvider().getService(UiComponentFactory.class);
    }

    @Override
    protected void initView(NotificationsTabModel model) {
        super.initView(model);
        getView().ifPresent(view -> {
            view.setOnMouseClickAction(this::openAlertPopoverComponent);
            view.updateAlertsCount();
            if (model.getSelectedIndex() != -1) {
                view.selectAlertAtIndex(model.getSelectedIndex());
                showPopoverForSelectedAlert();
            }

            view.setOnAlertSelected(index -> getModel().ifPresent(tabModel -> tabModel.setSelection(index)));
        });
    }

    /**
     * Opens the popover for whatever alert the model currently has selected.
     */
    private void showPopoverForSelectedAlert() {
        getModel().ifPresent(model -> {
            getView().ifPresent(view -> {
                NotificationMessage selectedAlert = model.getSelectedAlert();
                showPopoverForAlert(selectedAlert);
            });
        });
    }

    /**
     * Picks the popover kind by testing the message in order: update messages and error states get
     * the default popover, download-related setup messages get the download popover, and welcome
     * messages get the welcome popover. A message matching none leaves currentPopoverPresenter
     * unchanged, and view.showPopover runs whenever that field is non-null.
     */
    private void showPopoverForAlert(NotificationMessage selectedAlert) {
        getModel().flatMap(model -> {
            return getView();
        }).ifPresent(view -> {
            if (selectedAlert.isUpdateMessage()) {
                currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, selectedAlert);
            }
            else if (selectedAlert.isDownloadRelatedSetupMessage()) {
                currentPopoverPresenter = getUiComponentService().showDownloadPopover(view, selectedAlert);
            }
            else if (selectedAlert.isWelcomeMessage()) {
                currentPopoverPresenter = getUiComponentService().showWelcomePopover(view, selectedAlert);
            }
            else if (selectedAlert.isErrorState()) {
                currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, selectedAlert);
            }
            if (currentPopoverPresenter != null) {
                view.showPopover();
            }
        });
    }

    /**
     * Looks up the auth or tool-setup message for the product tile. When a connected server exists
     * for its tool type and it is not an update message, the tool is set up asynchronously instead
     * of showing a popover; otherwise the popover opens. Nothing happens when the model has no
     * such message.
     */
    public void openAuthOrToolSetupRelatedAlert(ProductTileEnum product) {
        getModel().ifPresent(model -> {
            getView().ifPresent(view -> {
                NotificationMessage message = model.getAuthOrToolSetupRelatedMessage(product);
                if (message != null) {
                    AuthenticationService authService = getServiceProvider().getService(AuthenticationService.class);
                    LicensedToolsConfig.Type toolType = message.getToolType();
                    if (authService.getConnectedServerFoundForType(toolType) && !message.isUpdateMessage()) {
                        // Use the connected server to set up the tool
                        authService.setUpToolAsync(toolType, false, false);
                    }
                    else {
                        showPopoverForAlert(message);
                    }
                }
            });
        });
    }

    /**
     * Forcefully shows the notification message popover
     */
    public void forceShowNotificationMessagePopover(NotificationMessage message) {
        // Only welcome messages can be forced open; any other type, or a null message, is logged
        // as an error and nothing is shown.
        if (message != null) {
            if (message.isWelcomeMessage()) {
                forceOpenWelcomeMessage();
            }
            else {
                logger.error("Popover for notification message of type " + message.getId() + " is not supported to be force shown");
            }
        }
        else {
            logger.error("Notification message is null");
        }
    }

    /**
     * Standard-edition license-state messages are dropped before any listener notification. Every
     * other message ends with listeners being told UPDATE_WARNING_MSG, whether it was handled as a
     * setup message or added as a plain alert.
     */
    public void addOrUpdateAlert(NotificationMessage notificationMessage) {
        if (notificationMessage.isStandardEditionLicenseStateMessage()) {
            return;
        }
        if (notificationMessage.isSetupMessage()) {
            handleSetupMessage(notificationMessage);
        }
        else {
            addAlert(notificationMessage);
        }

        getPluginStateService().notifyListenersOfStateChange(PluginStateService.PluginStateTypeEnum.UPDATE_WARNING_MSG);
    }

    private void handleSetupMessage(NotificationMessage notificationMessage) {
        // Setup messages without a state are logged and ignored entirely.
        if (!notificationMessage.hasState()) {
            logger.info("State was empty for a tool.setup message.");
            return;
        }
        // On success, sets the flag to force-show the installed-versions message when the message
        // reports a non-empty local version and exactly the other tool is already available
        // locally. For a Black Duck message this means Black Duck tools are not available locally
        // but Coverity tools are; for any other message it is the mirror case. This check runs
        // before, and independently of, the routing below.
        if (notificationMessage.isSuccessState()) {
            ToolStateService toolStateService = getToolStateService();
            boolean toolVersionInstalled;
            if (notificationMessage.isBlackDuckMessage()) {
                toolVersionInstalled = !notificationMessage.getLocalToolVersion().isEmpty() && !toolStateService.isLocalBlackDuckToolsAvailable()
                        && toolStateService.isLocalCoverityToolsAvailable();
            }
            else {
                toolVersionInstalled = !notificationMessage.getLocalToolVersion().isEmpty() && !toolStateService.isLocalCoverityToolsAvailable()
                        && toolStateService.isLocalBlackDuckToolsAvailable();
            }
            if (toolVersionInstalled) {
                getPluginStateService().setShouldForceShowInstalledVersionsMessage(true);
            }
        }
        // Routing is first-match. Installed state with no local tools only flags the welcome
        // message for forcing and adds no alert. Update, success, error and download-related are
        // then tried in that order, so an update message in error state is handled as an update. A
        // message matching none is dropped.
        if (notificationMessage.isInstalledState() && !notificationMessage.isLocalToolsFound()) {
            getPluginStateService().setShouldForceShowWelcomeMessage(true);
        }
        else if (notificationMessage.isUpdateMessage()) {
            handleUpdateMessage(notificationMessage);
        }
        else if (notificationMessage.isSuccessState()) {
            handleSuccessMessage(notificationMessage);
        }
        else if (notificationMessage.isErrorState()) {
            handleErrorMessage(notificationMessage);
        }
        else if (notificationMessage.isDownloadRelatedSetupMessage()) {
            handleDownloadSetupMessage(notificationMessage);
        }
    }

    /**
     * Stores the message as an alert, then on the main thread passes it to the popover if one is
     * still visible. That check runs later, on the main thread, so it sees the popover state at
     * that time rather than when the message arrived.
     */
    private void handleDownloadSetupMessage(NotificationMessage notificationMessage) {
        addAlert(notificationMessage);
        getView().ifPresent(view -> {
            Threading.runOnMainThreadAsync(result -> {
                if (view.isPopoverVisible() && currentPopoverPresenter != null) {
                    currentPopoverPresenter.parseNotification(notificationMessage);
                }
                return null;
            });
        });
    }

    private void handleErrorMessage(NotificationMessage notificationMessage) {
        handlePluginSideMessages();
        // Atomic holders are used because the flags are set inside the ifPresent lambda, which can
        // only capture effectively final locals.
        AtomicBoolean isUserViewingSameToolAuthError = new AtomicBoolean(false);
        AtomicBoolean isUserViewingAnAuthError = new AtomicBoolean(false);
        AtomicBoolean isUserViewingBeginningInstallation = new AtomicBoolean(false);
        getView().ifPresent(view -> {
            if (view.isPopoverVisible() && currentPopoverPresenter != null) {
                NotificationMessage currentNotificationMessage = currentPopoverPresenter.getNotificationMessage();
                if (notificationMessage.isAuthenticationError() && currentNotificationMessage.isAuthenticationError()) {
                    isUserViewingAnAuthError.set(true);
                    if (currentNotificationMessage.isBlackDuckMessage() == notificationMessage.isBlackDuckMessage()) {
                        isUserViewingSameToolAuthError.set(true);
                    }
                }
                if (currentNotificationMessage.isBeginningInstallationMessage() && currentNotificationMessage.isBlackDuckMessage() == notificationMessage.isBlackDuckMessage()) {
                    isUserViewingBeginningInstallation.set(true);
                }
            }
        });
        // When the visible popover already shows an authentication error for the same tool family
        // (Black Duck or not), it is updated in place and the message is neither stored nor used
        // to replace the popover.
        if (isUserViewingSameToolAuthError.get()) {
            currentPopoverPresenter.parseNotification(notificationMessage);
            return;
        }
        // Authentication errors are not stored for Coverity, nor for Black Duck when the cached
        // entitlement says Black Duck is not entitled. The popover replacement below still runs
        // for them.
        boolean preventBlackDuckAuthErrorNotification = notificationMessage.isAuthenticationError() && notificationMessage.isBlackDuckMessage()
                && !getServiceProvider().getService(EntitlementService.class).getCachedProductEntitlement().isBlackDuckEntitled();
        boolean preventCoverityAuthErrorNotification = notificationMessage.isAuthenticationError() && notificationMessage.isCoverityMessage();

        if (!preventBlackDuckAuthErrorNotification && !preventCoverityAuthErrorNotification) {
            addAlert(notificationMessage);
        }
        // If the current popover shows a download-related message, or an authentication error for
        // the same tool name, a default popover for the new error replaces it. These checks do not
        // test whether the popover is visible, and view.showPopover is not called here.
        if (currentPopoverPresenter != null && currentPopoverPresenter.getNotificationMessage().isDownloadRelatedSetupMessage()) {
            getView().ifPresent(view -> {
                currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, notificationMessage);
            });
        }
        else if (currentPopoverPresenter != null && currentPopoverPresenter.getNotificationMessage().isAuthenticationError()
                && currentPopoverPresenter.getNotificationMessage().getToolName().equals(notificationMessage.getToolName())) {
            getView().ifPresent(view -> {
                currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, notificationMessage);
            });
        }
    }

    /**
     * A success closes a visible popover showing an authentication error or download message,
     * removes the matching alert, and then adds a welcome alert if any local tool is available.
     */
    private void handleSuccessMessage(NotificationMessage notificationMessage) {
        getView().ifPresent(view -> {
            if (view.isPopoverVisible() && currentPopoverPresenter != null && (currentPopoverPresenter.getNotificationMessage().isAuthenticationError()
                    || currentPopoverPresenter.getNotificationMessage().isDownloadRelatedSetupMessage())) {
                hidePopover();
            }
        });
        getModel().ifPresent(model -> {
            removeAlert(notificationMessage);
        });
        handlePluginSideMessages();
    }

    /**
     * A visible popover showing an update or tool download error is replaced by one for the new
     * update. Otherwise, a popover showing a setup message for the same tool family is hidden,
     * whether or not it is visible.
     */
    private void handleUpdateMessage(NotificationMessage notificationMessage) {
        handlePluginSideMessages();
        addAlert(notificationMessage);
        getView().ifPresent(view -> {
            if (view.isPopoverVisible() && currentPopoverPresenter != null
                    && (currentPopoverPresenter.getNotificationMessage().isUpdateMessage() || currentPopoverPresenter.getNotificationMessage().isToolDownloadError())) {
                currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, notificationMessage);
            }
            else if (currentPopoverPresenter != null) {
                NotificationMessage currentNotification = currentPopoverPresenter.getNotificationMessage();
                if (currentNotification.isBlackDuckMessage() == notificationMessage.isBlackDuckMessage() && currentNotification.isSetupMessage()) {
                    hidePopover();
                }
            }
        });
    }

    /**
     * Adds the welcome alert only when at least one local tool is available; an existing welcome
     * alert is reused, not duplicated.
     */
    private void handlePluginSideMessages() {
        boolean isAnyToolAvailable = getToolStateService().isAnyLocalToolAvailable();
        if (isAnyToolAvailable) {
            addWelcomeMessageIfNecessary();
        }
    }

    /**
     * Used when the user clicks an alert. Setup authentication errors open no new popover, so the
     * previous currentPopoverPresenter is kept, yet view.showPopover still runs.
     */
    private void setAlertPopover(NotificationsTabView view, NotificationMessage notificationMessage) {
        if (notificationMessage.isSetupMessage()) {
            if (notificationMessage.isDownloadRelatedSetupMessage()) {
                currentPopoverPresenter = getUiComponentService().showDownloadPopover(view, notificationMessage);
            }
            else if (notificationMessage.isErrorState()) {
                if (!notificationMessage.isAuthenticationError()) {
                    currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, notificationMessage);
                }
            }
            else {
                currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, notificationMessage);
            }
        }
        else if (notificationMessage.isWelcomeMessage()) {
            currentPopoverPresenter = getUiComponentService().showWelcomePopover(view, notificationMessage);
        }
        else {
            currentPopoverPresenter = getUiComponentService().showDefaultPopover(view, notificationMessage);
        }
        view.showPopover();
    }

    private void removeAlert(NotificationMessage notificationMessage) {
        // A null message is ignored.
        if (notificationMessage == null) {
            return;
        }
        getModel().ifPresent(model -> {
            model.removeAlert(notificationMessage);
            updateAlertsInView();
        });
    }

    /**
     * Which entries match the tool type is decided by the model; the view is resynced afterwards.
     */
    public void removeSetupErrorNotification(LicensedToolsConfig.Type toolType) {
        getModel().ifPresent(model -> {
            model.removeSetupErrorNotification(toolType);
            updateAlertsInView();
        });
    }

    private void addAlert(NotificationMessage notificationMessage) {
        if (notificationMessage == null) {
            return;
        }
        getModel().ifPresent(model -> {
            // Installed-version, configuration and tool-available messages are never stored, but
            // the view is still resynced.
            if (!notificationMessage.isInstalledVersionMessage() && !notificationMessage.isSolnoTixConfigurationMessage() && !notificationMessage.isToolAvailableMessage()) {
                model.addOrUpdateAlert(notificationMessage);
            }
            updateAlertsInView();
        });
    }

    private void updateAlertsInView() {
        getModel().ifPresent(model -> {
            getView().ifPresent(view -> {
                // The selection is captured before the list is pushed and then reselected by
                // message, so it follows the message even if its index shifted. For example, if
                // the selected alert was at index 2 and an alert is removed above it, it is
                // reselected at index 1.
                NotificationMessage selected = model.getSelectedAlert();
                view.updateAlerts(model.getAlerts());
                view.updateAlertsCount();
                if (selected != null) {
                    selectMessage(selected);
                }
            });
        });
    }

    private void openAlertPopoverComponent(int index) {
        getModel().ifPresent(model -> {
            // Negative indices mean no row was hit and are ignored.
            if (index < 0) {
                return;
            }
            model.setSelection(index);
            // Update-available alerts switch to the products tab through ProductsCoordinator
            // instead of opening a popover.
            if (model.getSelectedAlert().isUpdateAvailableMessage()) {
                getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
            }
            else {
                getView().ifPresent(view -> {
                    setAlertPopover(view, model.getSelectedAlert());
                });
            }
        });
    }

    /**
     * Switches to the notifications tab, gets or creates the welcome alert, selects it and shows
     * its popover. Finally it clears the force-show flag so the welcome message is not forced
     * again.
     */
    private void forceOpenWelcomeMessage() {
        forceShowNotificationsTab();
        NotificationMessage welcomeMessage = addWelcomeMessageIfNecessary();
        AtomicReference<NotificationMessage> reference = new AtomicReference<NotificationMessage>();
        reference.set(welcomeMessage);

        selectMessage(reference.get());
        getView().ifPresent(view -> {
            currentPopoverPresenter = getUiComponentService().showWelcomePopover(view, reference.get());
            view.showPopover();
        });
        getPluginStateService().setShouldForceShowWelcomeMessage(false);
    }

    private void forceShowNotificationsTab() {
        getServiceProvider().getService(StatusViewPresenterProvider.class).openSelectedNavigationPanel(StatusViewTabEnum.NOTIFICATIONS);
    }

    private void forceShowProductsTab() {
        getServiceProvider().getService(StatusViewPresenterProvider.class).openSelectedNavigationPanel(StatusViewTabEnum.PRODUCTS);
    }

    /**
     * The index returned by model.setSelection is used to highlight the matching row in the view.
     */
    private void selectMessage(NotificationMessage message) {
        getModel().ifPresent(model -> {
            model.setSelection(message);
            getView().ifPresent(view -> {
                view.selectAlertAtIndex(model.setSelection(message));
            });
        });
    }

    /**
     * Returns the existing welcome alert or creates and stores one, so repeated calls do not add a
     * second welcome alert while one is in the model.
     */
    private NotificationMessage addWelcomeMessageIfNecessary() {
        NotificationMessage welcome = getWelcomeMessage();
        if (welcome == null) {
            return addWelcomeMessage();
        }
        else {
            return welcome;
        }
    }

    private NotificationMessage addWelcomeMessage() {
        NotificationMessage welcomeMessage = NotificationMessageUtils.newWelcomeMessage(getServiceProvider());
        addAlert(welcomeMessage);
        return welcomeMessage;
    }

    /**
     * Clearing the field matters, because the handlers treat null as meaning no popover to refresh
     * or replace.
     */
    public void hidePopover() {
        getView().ifPresent(PopoverDisplayingView::hidePopover);
        currentPopoverPresenter = null;
    }

    private ToolStateService getToolStateService() {
        return getServiceProvider().getService(ToolStateService.class);
    }

    private PluginStateService getPluginStateService() {
        return getServiceProvider().getService(PluginStateService.class);
    }

    /**
     * Linear scan returning the first welcome alert, or null when there is no model or no welcome
     * alert.
     */
    private NotificationMessage getWelcomeMessage() {
        if (getModel().isPresent()) {
            NotificationsTabModel model = getModel().get();
            for (NotificationMessage message : model.getAlerts()) {
                if (message.isWelcomeMessage()) {
                    return message;
                }
            }
        }

        return null;
    }
}
