package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.NotificationMessage.AdditionalContent;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.AuthenticationModel;
import com.solnotix.core.models.view.AuthenticationPopoverView;
import com.solnotix.core.models.view.AuthenticationView;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.UrlUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Presenter for the authentication popover
 */
public class AuthenticationPopoverPresenter extends PopoverPresenter<AuthenticationPopoverView, AuthenticationModel> {

    private static final CSLogger logger = Logger.getLogger(AuthenticationPopoverPresenter.class.getName());


    private AuthenticationViewPresenter authenticationViewPresenter;

    /**
     * Constructor
     *
     * @param serviceProvider the service provider
     * @param view            the view for popup
     * @param closeCallback   the task to run when view is closed
     * @param toolType        the tool type of the initial model
     */
    public AuthenticationPopoverPresenter(@NotNull final ServiceProvider serviceProvider, @NotNull final AuthenticationPopoverView view,
                                          final Runnable closeCallback, final LicensedToolsConfig.Type toolType) {
        // The initial model holds only the tool type; user name and server URL start empty.
        super(serviceProvider, view, new AuthenticationModel(null, null, toolType), closeCallback);
    }

    @Override
    protected void initView(AuthenticationModel model) {
        super.initView(model);
        // The nested presenter shares this model and is created here, so the delegating methods
        // below only work once initView has run.
        authenticationViewPresenter = new AuthenticationViewPresenter(getServiceProvider(), getView().get(), model);

        // set listener
        authenticationViewPresenter.bindListeners();

        // set the tutorial links
        getView().ifPresent(view -> view.setOnTutorialLinkClicked(this::openLink));
    }

    private void openLink(String urlString) {
        // The string is turned into a URL and opened through the platform web browser service.
        UrlUtils.createUrlAndRun(urlString, u -> getServiceProvider().getService(WebBrowserService.class).browse(u));
    }

    /**
     * Updates this presenter with a notification message; an authentication setup error
     * is also stored as the previous state of the authentication view.
     *
     * @param notification the notification message
     */
    @Override
    public void parseNotification(NotificationMessage notification) {
        // This check runs before super.parseNotification, so it sees the message held before this
        // notification. Only an authentication setup error that finds no stored message is kept as
        // the previous state and shown in the view.
        if (getNotificationMessage() == null && notification.isSetupMessage() && notification.isAuthenticationError()) {
            authenticationViewPresenter.setPreviousState(new AuthenticationModel(notification.getUsername(), notification.getUrl(),
                    notification.getToolType()));
            getView().ifPresent(view -> view.setModel(authenticationViewPresenter.getPreviousState()));
        }

        // The base presenter handles the common notification fields; the content below fills the
        // authentication and tool available pages.
        super.parseNotification(notification);

        // //// Popup body
        // problem details: title and intro of the authentication page
        // general.info: title and content of the tool available page; the quick tour action text becomes the link
        // remediation.do.install: text of the install action
        AdditionalContent problemDetails = notification.getProblemDetails();
        if (problemDetails != null) {
            getView().ifPresent(view -> view.setAuthPageTitleAndIntro(problemDetails.getTitle(), problemDetails.getContent()));
        }
        AdditionalContent generalInfo = notification.getContentByID("general.info");
        // both the quick tour and the install actions are needed for the tool available page
        if (generalInfo != null && generalInfo.getRemediationActionsCount() >= 2) {
            boolean isBlackDuck = notification.isBlackDuckMessage();
            AdditionalContent.RemediationAction quickTour = NotificationMessage.getRemediationActionByID(generalInfo, "remediation.open.quick.tour");
            AdditionalContent.RemediationAction doInstall = NotificationMessage.getRemediationActionByID(generalInfo, "remediation.do.install");
            if (quickTour != null && doInstall != null) {
                String toolAvailablePageTourLinkText = quickTour.getContent();
                // The quick tour text is matched literally. The first two pieces are the text before
                // and after the link.
                String[] split = generalInfo.getContent().split(Pattern.quote(toolAvailablePageTourLinkText), -1); // Returns an array containing the texts around the spliced part.
                String toolAvailablePageBeforeLink = split[0];
                String toolAvailablePageAfterLink = split.length > 1 ? split[1] : "";
                UrlService urlService = getServiceProvider().getService(UrlService.class);
                // The tour link goes to the Black Duck or the Coverity quick tour, depending on
                // the message.
                String toolAvailablePageTourLink = isBlackDuck ? urlService.getBlackDuckQuickTourAddress() : urlService.getCoverityQuickTourAddress();
                getView().ifPresent(view -> view.setToolAvailablePageTitleAndContent(generalInfo.getTitle(),
                        toolAvailablePageBeforeLink, toolAvailablePageTourLinkText, toolAvailablePageTourLink,
                        toolAvailablePageAfterLink, doInstall.getContent()));
            }
        }

        /*
         * An error message arriving after a successful authentication is
         * reported in the status text
         */
        if (authenticationViewPresenter.isAuthSuccessful()) {
            logger.info("Error message received after successful authentication: " + notification);
            getView().ifPresent(view -> view.showStatusText(Messages.getMessage("AuthenticationFailureWithServerText"),
                    false, notification.getToolType()));
        }

    }

    public void setSetupAction(BiConsumer<LicensedToolsConfig.Type, Boolean> action) {
        authenticationViewPresenter.setSetupAction(action);
    }

    public ListenableFuture<Void> handleAuthenticationResultAsync(String errorMessage, boolean isApplySelected, LicensedToolsConfig.Type toolType) {
        return authenticationViewPresenter.handleAuthenticationResultAsync(errorMessage, isApplySelected, toolType);
    }
}
