/*
 * Drives the add-license popover: bindListeners connects the view's license, close, continue and
 * contact actions to this presenter. Choosing a license file sends an import request through the
 * controller's registration service on a background thread and shows the result. On success a
 * timer presses the view's continue button after autoContinueDelay. Continuing tells plugin event
 * listeners that a valid standard edition license was imported and cancels any pending
 * auto-continue timer.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.services.ImportCSSELicenseRequest;
import com.solnotix.controller.services.ImportCSSELicenseResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.RegistrationService;
import com.solnotix.core.models.view.AddLicenseModel;
import com.solnotix.core.models.view.AddLicensePopoverView;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.license.LicenseStateEvent;
import com.solnotix.core.services.events.types.license.LicenseStateEventFilter;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddLicenseViewPresenter extends AbstractViewPresenter<AddLicensePopoverView, AddLicenseModel> {
    private static final CSLogger logger = Logger.getLogger(AddLicenseViewPresenter.class.getName());

    private Timer continueTimer;
    /**
     * Delay in milliseconds before the automatic continue. Any negative value turns it off, and
     * the default of 1000 gives one second.
     */
    private int autoContinueDelay = 1000;

    public AddLicenseViewPresenter(@NotNull final ServiceProvider serviceProvider, @Nullable final AddLicensePopoverView view, @Nullable final AddLicenseModel model) {
        super(serviceProvider, view, model);
    }

    /**
     * Until this is called, none of the handlers below receive actions from the view.
     */
    void bindListeners() {
        getView().ifPresent(view -> {
            view.setOnLicenseSelected(this::onLicenseSelected);
            view.setOnCloseAction(this::onPreviousClicked);
            view.setOnContinueClicked(this::onContinueClicked);
            view.setOnContactSupportClicked(this::onContactSupportClicked);
            view.setOnContactSalesClicked(this::onContactSalesClicked);
        });
    }

    private void onPreviousClicked() {
        getServiceProvider().getService(ProductsCoordinator.class).hideCurrentPopover();
    }

    private void onContinueClicked(final String path) {
        getServiceProvider().getService(PluginEventService.class).notifyPluginEventListenersAsync(
                new LicenseStateEvent(),
                EnumSet.of(LicenseStateEventFilter.VALID_STANDARD_EDITION_LICENSE_IMPORTED)
        );
        // Cancelling the pending timer stops a scheduled auto-continue from firing after the user
        // has already continued.
        if (continueTimer !=null) {
            continueTimer.cancel();
        }
    }

    private void onContactSupportClicked() {
        getServiceProvider().getService(UrlService.class).getContactSupportAction();
    }

    private void onContactSalesClicked() {
        getServiceProvider().getService(UrlService.class).getContactSalesAction();
    }

    protected void onLicenseSelected(String path) {

        Optional<RegistrationService> registrationService = getServiceProvider().getService(ControllerClientService.class).getRegistrationService();
        // Needs both the registration service and a view. If either is missing, the else branch
        // logs a warning and, when a view exists, shows a failure with the localized unavailable
        // message.
        if (registrationService.isPresent() && getView().isPresent()) {
            Fluent.beginOnBackgroundThread()
                    .thenAsync(unused -> {
                        var request = ImportCSSELicenseRequest.newBuilder().setFilepath(path).build();
                        return registrationService.get().importStandardEditionLicense(request);
                    })
                    .then((Consumer<ImportCSSELicenseResponse>) res -> {
                        // A null response leaves the UI untouched. With a success and the default
                        // delay, a Timer thread calls the view's onContinueButtonClicked about
                        // 1000 ms later; a zero delay schedules it at once.
                        if (res != null) {
                            getView().get().updateLicenseStatusUI(res.getSuccess(), res.getMessage());
                            if (autoContinueDelay >= 0 && res.getSuccess()) {
                                // Each successful import creates a new Timer and overwrites this
                                // field, so onContinueClicked can cancel only the latest one.
                                continueTimer = new Timer();
                                continueTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        getView().ifPresent(AddLicensePopoverView::onContinueButtonClicked);
                                    }
                                }, autoContinueDelay);
                            }
                        }
                    });
        } else {
            logger.warn("Registration Service was unavailable when attempting to use ImportCSSELicense API, unable to validate at this time");
            if (getView().isPresent()) {
                getView().get().updateLicenseStatusUI(false, Messages.getMessage("AddLicenseControllerUnavailable"));
            }
        }
    }

    public void setAutoContinueDelay(int seconds) {
        // Seconds are converted to milliseconds: 3 becomes 3000, and -1 becomes -1000, which turns
        // auto-continue off. Inputs above 2147483 overflow int.
        autoContinueDelay = (seconds * 1000); // automatically adjusted to milliseconds for interfacing with Timer
    }
}
