/*
 * Walks a sign-in form through its steps. bindListeners gives the view callbacks that write edits
 * into the model. Each credential change asks the controller how the server authenticates, then
 * either shows the next step or sends the credentials. The outcome arrives as an error message
 * that is empty on success, and handleAuthenticationResultAsync turns it into view status, a
 * snapshot of the model and a call to the setup action. The current step, the snapshot and the
 * last outcome are fields shared by these callbacks. The proxy listener added by bindListeners
 * stays until disconnectProxyChangeListener removes it.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.AuthenticationMethodResponse;
import com.solnotix.controller.services.config.GetActiveServerInfoResponse;
import com.solnotix.core.models.view.AuthenticationModel;
import com.solnotix.core.models.view.AuthenticationView;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.concurrent.UIExecutors;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.ConversionUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.UrlUtils;
import com.solnotix.core.utils.config.ProxyConfigUtils;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Signs in to an analysis server from an authentication view: asks the controller how the server
 * authenticates, shows the matching step and sends the credentials through the
 * AuthenticationService. The settings, preferences and popover presenters each wrap one.
 */
public class AuthenticationViewPresenter extends AbstractViewPresenter<AuthenticationView, AuthenticationModel> {
    /**
     * The step the view shows: server URL and user name first, then a password or an access token.
     */
    public enum AuthStep {
        INITIAL,
        PASSWORD,
        ACCESS_TOKEN
    }

    /**
     * Kept in a field so that the very instance added in bindListeners can be removed later; every
     * other plugin state change is ignored.
     */
    private final PluginStateService.PluginStateChangeListener proxyChangeListener = changeType -> {
        if (changeType == PluginStateService.PluginStateTypeEnum.CONTROLLER_PROXY_STATE_CHANGED) {
            updateProxyStatus();
        }
    };

    /**
     * Read by handleCredentialsChange to choose between asking for the next step and sending
     * credentials; changed by the view's step and Previous callbacks and by showNextStepAsync.
     */
    private AuthStep authStep = AuthStep.INITIAL;
    /**
     * Null until a sign-in succeeds, a saved server is loaded or a caller sets it; when made here
     * it holds only user name, server URL and tool type, not the secret.
     */
    private AuthenticationModel previousState;
    /**
     * Outcome of the latest result handled; a controller message shown by showNextStepAsync also
     * sets it to false.
     */
    private boolean authSuccessful;
    /**
     * Gets the tool type and whether to set the tool up now. Unless a caller replaces it, a setup
     * goes to the controller through the AuthenticationService.
     */
    private BiConsumer<LicensedToolsConfig.Type, Boolean> setupAction = (toolType, setUp) -> {
        // The default does nothing when the choice is false; the two false flags go to
        // setUpToolAsync as they stand.
        if (setUp) {
            getServiceProvider().getService(AuthenticationService.class).setUpToolAsync(toolType, false, false);
        }
    };

    public AuthenticationViewPresenter(@NotNull ServiceProvider serviceProvider, @NotNull AuthenticationView view, @NotNull AuthenticationModel model) {
        super(serviceProvider, view, model);
    }

    /**
     * Hands the view its handlers on the main thread; field edits go straight into the model. Also
     * shows the proxy status and follows its changes until disconnectProxyChangeListener.
     */
    public void bindListeners() {
        // All handlers are set in one main-thread block, so if no view is present when it runs,
        // none of them are set.
        onView(view -> {
            view.setOnUsernameChanged(userName -> getModel().ifPresent(model -> model.setUserName(userName)));
            view.setOnPasswordChanged(password -> getModel().ifPresent(model -> model.setPassword(password)));
            // A token is stored in the password field as characters, so the rest of the flow sends
            // it exactly like a password.
            view.setOnTokenChanged(token -> getModel().ifPresent(model -> model.setPassword(token.toCharArray())));
            view.setOnServerUrlChanged(url -> getModel().ifPresent(model -> model.setServerUrl(url)));
            view.setOnAuthKeySelected(file -> getModel().ifPresent(model -> {
                model.setAuthKeyFile(file);
                // After the file is stored, key-file use follows the model's own availability
                // check, so choosing a file does not by itself turn key-file use on.
                model.setUseAuthKeyFile(model.isAuthKeyAvailable());
            }));
            view.setOnChangeCredentialsAction(this::handleCredentialsChange);
            // The tool page button always passes true, so the default action sets the tool up.
            view.setOnToolAvailablePageButtonClicked(toolType -> setupAction.accept(toolType, true));
            view.setOnPreviousButtonClicked(() -> {
                // Back on INITIAL, the next change made without a secret asks for a step again
                // instead of sending credentials.
                authStep = AuthStep.INITIAL;
                view.showInitialStep();
            });
            view.setOnAuthStepChanged(step -> authStep = step);
            view.setOnUninitializedAuthTabSelected(this::requestActiveServerOfTypes);
            view.setExistingCredentials(this::requestExistingCredentials);
            view.setOnOpenCCAuthkeyLinkClicked(this::openLink);
            view.setOnOpenPolarisSSOLinkClicked(this::openLink);
            view.setOnLinkClicked(this::openLink);
            view.setOnAuthErrorTroubleshootingLinkClicked(this::openLink);
        });
        // Shows the current status once now; the listener added next keeps it current afterwards.
        updateProxyStatus();
        getServiceProvider().getService(PluginStateService.class).addPluginStateChangedListener(proxyChangeListener);
    }

    /**
     * After this, proxy changes stop reaching the view; a later bindListeners adds the listener
     * again.
     */
    public void disconnectProxyChangeListener() {
        getServiceProvider().getService(PluginStateService.class).removePluginStateChangedListener(proxyChangeListener);
    }

    /**
     * Fills the model with the saved server of the first of these types that the controller has, and
     * keeps it as the previous state. Nothing happens without a saved server or a controller.
     */
    public void requestActiveServerOfTypes(ServerType[] serverTypes) {
        ListenableFuture<GetActiveServerInfoResponse> request = getServiceProvider().getService(AuthenticationService.class).getActiveServerOfTypes(serverTypes);
        if (request == null) {
            return;
        }
        // The cast selects the form of then that receives the response; the model and view are
        // touched only when a model is present.
        Fluent.begin(request).then((Consumer<GetActiveServerInfoResponse>) response -> getModel().ifPresent(model -> {
            // A null response, or one without server info, leaves the model, the snapshot and the
            // view as they were.
            if (response != null && response.hasServerInfo()) {
                model.setServerUrl(response.getServerInfo().getUrl());
                model.setUserName(response.getServerInfo().getAuthInfo().getUserName());
                // A loaded saved server is treated like a successful sign-in: password marked
                // stored and snapshot taken, before the view gets the whole model.
                rememberState(model);
                onView(view -> view.setModel(model));
            }
        }));
    }

    /**
     * The saved server for the model's tool: Black Duck, or else Coverity on Polaris or Coverity
     * Connect.
     */
    public void requestExistingCredentials() {
        // Any tool other than Blackduck, null included, gets CoverityOnPolaris then
        // CoverityConnect, so if both are saved the first one fills the model.
        getModel().ifPresent(model -> requestActiveServerOfTypes(model.getToolType() == LicensedToolsConfig.Type.Blackduck
                ? new ServerType[] {ServerType.BlackDuckHub} : new ServerType[] {ServerType.CoverityOnPolaris, ServerType.CoverityConnect}));
    }

    /**
     * Signs in with the model's credentials. The controller first tells how the server
     * authenticates; on the initial step without a password, token or key file, the matching step
     * is shown instead. A null tool type, as the preferences page's apply passes, means the model's
     * own tool and an applied result.
     */
    public void handleCredentialsChange(@Nullable LicensedToolsConfig.Type toolType) {
        getModel().ifPresent(model -> {
            // Example: a non-null type is used as given and shows the done status on success; a
            // null one uses the model's type and shows the success text.
            LicensedToolsConfig.Type type = toolType != null ? toolType : model.getToolType();
            boolean isApplySelected = toolType == null;
            AuthenticationService authenticationService = getServiceProvider().getService(AuthenticationService.class);
            // A null user name or URL becomes an empty string, so the controller always gets
            // non-null text here.
            String userName = Strings.nullToEmpty(model.getUserName());
            String serverUrl = Strings.nullToEmpty(model.getServerUrl());
            // The spinner is turned off again by handleAuthenticationResultAsync or by
            // showNextStepAsync, whichever path the response takes.
            onView(view -> view.showLoadingSpinner(true));
            ListenableFuture<Void> done = Fluent.begin(authenticationService.determineAuthTypeAsync(userName, serverUrl, type))
                    .thenAsync(response -> {
                        // A secret is a non-empty password or token, or key-file use being on; for
                        // example, an empty char array with key-file use off counts as none.
                        boolean hasSecret = model.getPassword() != null && model.getPassword().length > 0 || model.isUseAuthKeyFile();
                        // Past the initial step the credentials are always sent, even when no
                        // secret was given.
                        if (authStep == AuthStep.INITIAL && !hasSecret) {
                            return showNextStepAsync(response, type);
                        }
                        // The key file path is sent only when key-file use is on, else an empty
                        // string; the method and server type come from the controller's response.
                        return Fluent.begin(authenticationService.authenticateAsync(userName, response.getAuthMethod(), response.getServerType(),
                                        model.getPassword(), serverUrl, model.isUseAuthKeyFile() ? model.getAuthKeyFile() : ""))
                                .thenAsync(errorMessage -> handleAuthenticationResultAsync(errorMessage, isApplySelected, type))
                                .toFuture();
                    })
                    .toFuture();
            // Any exception from the chain becomes the generic failure text with the same apply
            // flag and tool type; the direct executor is enough because the result handler posts
            // its view work to the main thread itself.
            Futures.catchingAsync(done, Exception.class, e -> handleAuthenticationResultAsync(
                    Messages.getMessage("AuthenticationFailureWithServerText"), isApplySelected, type), UIExecutors.directExecutor());
        });
    }

    /**
     * An empty error message is a success: the model is kept as the previous state, the view shows
     * it (as status text when applied, else as done) and the setup action runs with the view's
     * choice. Otherwise the view shows the error.
     */
    public ListenableFuture<Void> handleAuthenticationResultAsync(String errorMessage, boolean isApplySelected, LicensedToolsConfig.Type toolType) {
        // StringUtils.isEmpty makes both a null and an empty message count as success.
        boolean success = StringUtils.isEmpty(errorMessage);
        authSuccessful = success;
        if (success) {
            // The snapshot is taken on the calling thread, before the view update is posted.
            getModel().ifPresent(this::rememberState);
        }
        // The returned future completes once this block has run on the main thread; with no view
        // present nothing is shown and the setup action is not run.
        return Fluent.beginOnMainThread().then(() -> getView().ifPresent(view -> {
            view.showLoadingSpinner(false);
            if (!success) {
                view.showStatusText(errorMessage, false, toolType);
                return;
            }
            if (isApplySelected) {
                view.showStatusText(Messages.getMessage("AuthenticationSuccessMessage"), true, toolType);
            } else {
                view.showDoneStatus(toolType);
            }
            // Runs only on success, after the status is shown, on the main thread.
            setupAction.accept(toolType, view.getDoToolSetupOnSuccess());
        })).toFuture();
    }

    public AuthenticationModel getPreviousState() {
        return previousState;
    }

    public void setPreviousState(AuthenticationModel previousState) {
        this.previousState = previousState;
    }

    public boolean isAuthSuccessful() {
        return authSuccessful;
    }

    public void setSetupAction(BiConsumer<LicensedToolsConfig.Type, Boolean> setupAction) {
        this.setupAction = setupAction;
    }

    /**
     * A token server gets the access-token step, with its texts; any other method gets the password
     * step, unless the controller sent a message, which is shown as the error.
     */
    private ListenableFuture<Void> showNextStepAsync(AuthenticationMethodResponse response, LicensedToolsConfig.Type toolType) {
        // A token server's message is not an error here: it is passed on as text of the
        // access-token step below.
        if (response.getAuthMethod() != AuthenticationMethod.Token && !response.getMessage().isEmpty()) {
            return handleAuthenticationResultAsync(response.getMessage(), false, toolType);
        }
        ServerType serverType = response.getServerType();
        onView(view -> {
            view.showLoadingSpinner(false);
            if (response.getAuthMethod() == AuthenticationMethod.Token) {
                // The step changes inside the view block, so with no view present it stays as it
                // was.
                authStep = AuthStep.ACCESS_TOKEN;
                view.showAccessTokenStep(new AuthenticationView.SSOStepState(serverType, response.getMessage(),
                        MessageFormat.format(Messages.getMessage("AuthenticationOpenServerButton"), ConversionUtils.toServerName(serverType)),
                        Messages.getMessage("AuthenticationCreateTokenText"), Messages.getMessage("AuthenticationCreateTokenLinkText")));
            } else {
                authStep = AuthStep.PASSWORD;
                view.showPasswordStep();
            }
        });
        // Completes at once; the view update posted above may not have run yet.
        return MoreFutures.immediateNull();
    }

    private void rememberState(AuthenticationModel model) {
        // The live model is marked as having a stored password, then copied without its password
        // into the snapshot, which is marked the same way.
        model.setPasswordStored(true);
        previousState = new AuthenticationModel(model.getUserName(), model.getServerUrl(), model.getToolType());
        previousState.setPasswordStored(true);
    }

    private void updateProxyStatus() {
        ProxyConfigUtils.refreshProxySettings(getServiceProvider(), status -> onView(view -> view.setProxyStatus(status)));
    }

    private void openLink(String url) {
        // Every link handler from the view ends here, so all links are opened by the
        // WebBrowserService.
        UrlUtils.createUrlAndRun(url, u -> getServiceProvider().getService(WebBrowserService.class).browse(u));
    }

    /**
     * View calls are made on the main thread.
     */
    private void onView(Consumer<AuthenticationView> action) {
        // Does not wait for the action; if no view is present when it runs, the action is dropped.
        Fluent.beginOnMainThread().then(() -> getView().ifPresent(action));
    }
}
