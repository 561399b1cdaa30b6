/*
 * Opens product web pages through WebBrowserService, doing all work on background threads so the
 * calling methods return at once. For the contact-sales action, the user's registered email is
 * fetched from the controller's registration service and passed with getTrialSource to LinkUtils
 * to build the address. The other actions pass fixed addresses to navigateTo. When an address
 * cannot be turned into a URL, a warning is logged and nothing is opened.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.GetRegistrationInfoRequest;
import com.solnotix.controller.services.RegistrationInfo;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.RegistrationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.utils.LinkUtils;
import com.solnotix.core.utils.UrlUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractUrlService extends ProviderBase implements UrlService {
    private static final CSLogger logger = Logger.getLogger(UrlService.class);

    // region UrlService Implementation

    public AbstractUrlService(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public void getContactSalesAction() {
        Fluent.beginOnBackgroundThread()
            .thenAsync(v -> {
                RegistrationService registrationService = getServiceProvider()
                    .getService(ControllerClientService.class)
                    .getRegistrationService()
                    .orElse(null);

                // RegistrationService is optional on the controller client, so it can be absent.
                if (registrationService != null) {
                    GetRegistrationInfoRequest request = GetRegistrationInfoRequest.newBuilder().build();
                    RegistrationInfo response = null;
                    try {
                        // get() blocks this background thread until the registration info arrives,
                        // and any exception leaves response null.
                        response = registrationService.getRegistrationInfo(request).get();
                    } catch (Exception ex) { /*ignore errors, we'll fall back to opening the link without emailAddress*/ }

                    return Futures.immediateFuture(response);
                }
                else {
                    logger.warn("Registration Service was unavailable when attempting to use GetRegistrationInfo API. Unable to find user's current email address.");
                    return MoreFutures.immediateNull();
                }
            })
            .thenAsync(registrationInfo -> {
                String registeredEmail = null;
                // registrationInfo is null when the service was unavailable or the request failed,
                // so the link is built without an email.
                if (registrationInfo != null) {
                    registeredEmail = registrationInfo.getEmailAddress();
                }

                String productOfInterest = getTrialSource();
                navigateTo(LinkUtils.getContactSalesAddress(registeredEmail, productOfInterest), "The contact sales url was malformed");
                return Futures.immediateVoidFuture();
            });
    }

    @Override
    public void getContactSupportAction() {
        // Each remaining action hands a fixed address and its own warning text to navigateTo.
        navigateTo("https://community.vendor.example/s/product-hub", "The contact support url was malformed");
    }

    @Override
    public void getDocumentationAction() {
        navigateTo("https://docs.vendor.example/bundle/product_latest", "The documentation landing page url was malformed");
    }

    @Override
    public void getIntroductionAction() {
        navigateTo("https://docs.vendor.example/bundle/product_latest/page/topics/welcome/c_product_welcome.html", "The introduction url was malformed");
    }

    @Override
    public void getRapidScanStaticDocumentAction() {
        navigateTo("https://docs.vendor.example/bundle/product_latest/page/topics/static/c_product_static_intro.html", "The rapid scan static documentation url was malformed");
    }

    @Override
    public void getWorkingDirectoryMigrationTroubleshootingAction() {
        navigateTo("https://community.vendor.example/s/article/product-migration-instructions#Troubleshooting", "The working directory migration troubleshooting url was malformed");
    }

    // endregion

    // region Private

    private void navigateTo(String address, String errorMessage) {
        // The browser call runs inside the background step, so neither the URL check nor browsing
        // blocks the caller.
        Fluent
            .beginOnBackgroundThread()
            .thenAsync(v -> {
                // A false result from createUrlAndRun is reported only through the caller's
                // warning message.
                if(!UrlUtils.createUrlAndRun(address, u -> {
                    getServiceProvider().getService(WebBrowserService.class).browse(u);
                })) {
                    logger.warn(errorMessage);
                }

                return Futures.immediateVoidFuture();
            });
    }

    // endregion
}
