/*
 * Connects the email-verification popover's callbacks to the registration service and pushes each
 * reply back into the view. Each of the three server actions follows the same path: look up the
 * registration service through ControllerClientService, issue the request on a background thread
 * with Fluent, then update the view if one is present. When the service is absent, the action logs
 * a warning and, for resend and refresh, shows a fallback status at once. Closing refreshes the
 * standard-edition tile and then hides the popover through ProductsCoordinator.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.services.CheckLicenseRequest;
import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.controller.services.GetRegistrationInfoRequest;
import com.solnotix.controller.services.ResendTrialEmailRequest;
import com.solnotix.controller.services.ResendTrialEmailResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.RegistrationService;
import com.solnotix.core.models.view.EmailVerificationModel;
import com.solnotix.core.models.view.EmailVerificationPopoverView;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.text.MessageFormat;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmailVerificationViewPresenter extends AbstractViewPresenter<EmailVerificationPopoverView, EmailVerificationModel> {

    @NonNls
    private static final CSLogger logger = Logger.getLogger(EmailVerificationViewPresenter.class.getName());

    public EmailVerificationViewPresenter(@NotNull ServiceProvider serviceProvider, @Nullable EmailVerificationPopoverView view, @Nullable
        EmailVerificationModel model) {
        super(serviceProvider, view, model);
    }

    /**
     * Registers every handler on the view; with no view present, nothing is bound and none of the
     * actions below can be triggered from the popover.
     */
    void bindListeners() {
        getView().ifPresent(vw -> {
            vw.setOnCloseAction(this::onCloseAction);
            vw.setOnResendTrialEmailAction(this::onResendTrialEmailAction);
            vw.setOnContactSupportClicked(this::onContactSupportClicked);
            vw.setOnRefreshLicenseStatusAction(this::onRefreshLicenseStatusAction);
            vw.setOnRetrieveEmailAction(this::onRetrieveEmailAction);
        });
    }

    private void onContactSupportClicked() {
        getServiceProvider().getService(UrlService.class).getContactSupportAction();
    }

    private void onResendTrialEmailAction() {
        var registrationService = getServiceProvider().getService(ControllerClientService.class).getRegistrationService();
        if (registrationService.isPresent()) {
            // The request runs off the calling thread, and the view update in the following stage
            // runs only after the service reply arrives.
            Fluent.beginOnBackgroundThread()
                    .thenAsync((f) -> registrationService.get().resendTrialEmail(ResendTrialEmailRequest.newBuilder().build()))
                    .then((res) -> {
                        // A null reply leaves the resend status in the view untouched.
                        if (res != null) {
                            String resultMessage;
                            boolean isValid;
                            // On success both the message and the valid flag come from the server
                            // reply, so the flag is true here.
                            if (res.getSuccess()) {
                                resultMessage = res.getMessage();
                                isValid = res.getSuccess();
                            } else {
                                // Too many resends counts as a valid outcome: an earlier email was
                                // already sent, so the view gets a local explanatory message
                                // instead of an error.
                                if (res.getState() == ResendTrialEmailResponse.TrialState.TooManyRequests) {
                                    resultMessage = Messages.getMessage("EmailVerificationTooManyResends");
                                    isValid = true;
                                } else {
                                    // Any other failure shows a formatted error with the state's
                                    // numeric code as the first argument, and the flag stays false
                                    // because getSuccess() returned false.
                                    resultMessage = MessageFormat.format(Messages.getMessage("EmailVerificationResendError"), res.getState().getNumber());
                                    isValid = res.getSuccess();
                                }
                            }
                            getView().ifPresent(vw -> vw.updateResendTrialEmailStatusUI(isValid, resultMessage));
                        }
                    });
        } else {
            logger.warn("Registration Service was unavailable when attempting to use ResendTrialEmail API, unable to resend email");
            // Without the service the view is told at once that the request failed, so it does not
            // wait for a reply that will never come.
            getView().ifPresent(vw -> vw.updateResendTrialEmailStatusUI(false, Messages.getMessage("EmailVerificationRequestError")));
        }

    }

    private void onRefreshLicenseStatusAction() {
        var registrationService = getServiceProvider().getService(ControllerClientService.class).getRegistrationService();
        if (registrationService.isPresent()) {
            Fluent.beginOnBackgroundThread()
                    .thenAsync((f) -> registrationService.get().checkLicense(CheckLicenseRequest.newBuilder().build()))
                    .then((res -> {
                        if (res != null) {
                            // The raw license state from the reply is handed to the view, which
                            // decides how to show it.
                            getView().ifPresent(vw -> vw.updateVerificationStatusUI(res.getState()));
                        }
                    }));
        } else {
            logger.warn("Registration Service was unavailable when attempting to use CheckLicense API, unable to refresh license status");
            // Unknown is shown as a fallback so the view still gets a state when the check cannot
            // run.
            getView().ifPresent(vw -> vw.updateVerificationStatusUI(CheckLicenseResponse.LicenseState.Unknown));
        }
    }

    public void onRetrieveEmailAction() {
        var registrationService = getServiceProvider().getService(ControllerClientService.class).getRegistrationService();
        if (registrationService.isPresent()) {
            Fluent.beginOnBackgroundThread()
                    .thenAsync((f) -> registrationService.get().getRegistrationInfo(GetRegistrationInfoRequest.newBuilder().build()))
                    .then((res -> {
                        if (res != null) {
                            getView().ifPresent(vw -> vw.updateEmail(res.getEmailAddress()));
                        }
                    }));
        } else {
            // Unlike the other two actions, no view update happens here, so any email already
            // shown stays as it was.
            logger.warn("Registration Service was unavailable when attempting to use GetRegistrationInfo API, unable to determine users email address");
        }
    }

    private void onCloseAction() {
        var productsCoordinator = getServiceProvider().getService(ProductsCoordinator.class);
        // The tile is updated before the popover is hidden, so it shows the latest state once the
        // popover closes.
        productsCoordinator.updateStandardEditionTile();
        productsCoordinator.hideCurrentPopover();
    }
}
