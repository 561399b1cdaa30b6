/*
 * Runs a server-authentication settings panel. On start it loads the saved server of the model's
 * type into an applied AuthenticationModel and tests those saved credentials. It also refreshes
 * the proxy status and refreshes it again when the controller proxy state changes. The view's URL,
 * default-URL checkbox and token are compared with that applied model to decide whether the
 * settings are modified and whether the token is shown as stored. apply blocks until token
 * authentication finishes and updates the applied model only on success. Every view update is
 * posted to the main thread, and status changes go through updateStatus.
 */
package com.solnotix.core.issues.presenters;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.ServerInfo;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.GetActiveServerInfoResponse;
import com.solnotix.controller.services.config.TestServerConnectionResponse;
import com.solnotix.core.issues.models.ServerAuthenticationModel;
import com.solnotix.core.issues.views.ServerAuthenticationView;
import com.solnotix.core.models.exceptions.ApplyException;
import com.solnotix.core.models.view.AuthenticationModel;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.UrlUtils;
import com.solnotix.core.utils.config.ProxyConfigUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import vendor.com.google.protobuf.ByteString;

public class ServerAuthenticationPresenterImpl
    extends AbstractViewPresenter<ServerAuthenticationView, ServerAuthenticationModel>
    implements ServerAuthenticationPresenter {
    /**
     * Connection states passed to view.updateConnectionStatus. HIDDEN clears the indicator,
     * WAITING shows an attempt in progress, and SUCCESS or FAILURE report the outcome.
     */
    public enum TestConnectionStatus {
        HIDDEN,
        WAITING,
        SUCCESS,
        FAILURE
    }

    public ServerAuthenticationPresenterImpl(@NotNull ServiceProvider serviceProvider,
                                             @Nullable ServerAuthenticationView view,
                                             ServerAuthenticationModel model) {
        super(serviceProvider, view, model);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Get the current saved server information and load it in
        if (getModel().isPresent()) {
            // The lookup is asynchronous, so the applied model stays null until
            // populateFieldsWithServerInfo runs. Until then isModified reports false.
            Fluent.begin(getServiceProvider().getService(AuthenticationService.class).
                    getActiveServerOfTypes(getModel().get().getServerType())).
                    then((Consumer<GetActiveServerInfoResponse>) this::populateFieldsWithServerInfo);
        }

        updateProxySettings();

        // The listener ignores every other state change type and refreshes only when the
        // controller proxy state changes.
        serviceProvider.getService(PluginStateService.class)
            .addPluginStateChangedListener((PluginStateService.PluginStateTypeEnum changeType) -> {
                if (changeType == PluginStateService.PluginStateTypeEnum.CONTROLLER_PROXY_STATE_CHANGED) {
                    updateProxySettings();
                }
        });
    }

    @Override
    public void initView(ServerAuthenticationModel model) {
        // Posted to the main thread, so super.initView runs before the view's controls are
        // actually set up.
        Fluent.beginOnMainThread().then(() -> {
            getView().ifPresent(view -> {
                // Registers four callbacks: the default-URL checkbox, URL or token edits, the test
                // button and the open-URL link.
                view.setupView(this::handleUrlSettingChanged,
                    this::handleUrlOrTokenChanged,
                    this::testConnection,
                    this::openServerUrl,
                    model.getUrlLabelText(),
                    model.getDefaultUrlCheckBoxText(),
                    model.getConfigureSourcesDescription(),
                    model.getTokenGenerationInstructionsText(),
                    model.getConfigureSourcesLinkText(),
                    model.getUrlInstructionsText());

                view.setDefaultUrlCheckBoxVisible(model.hasDefaultUrl());
            });
        });

        super.initView(model);
    }

    @Override
    public boolean isModified() {
        // Without a view the settings count as unmodified.
        return getView().map(this::isModified).orElse(false);
    }

    @Override
    public void apply() throws ApplyException {
        // The holders let the lambdas below fill values that the method reads afterwards, since
        // locals captured by a lambda must be effectively final.
        final AtomicReference<String> result = new AtomicReference<>();
        final AtomicReference<String> url = new AtomicReference<>();
        final AtomicReference<Boolean> defaultCheck = new AtomicReference<>();
        final AtomicReference<ServerType> serverType = new AtomicReference<>();
        final AtomicReference<char[]> token = new AtomicReference<>();

        getView().ifPresent(view -> {
            updateStatus(TestConnectionStatus.WAITING, "");
            url.set(view.getUrl());
            defaultCheck.set(view.getUseDefaultUrlSetting());
            token.set(view.getToken());  // Not saved off, used in the calls below
        });
        getModel().ifPresent(model -> serverType.set(model.getServerType()));

        try {
            // Blocks the caller until authentication finishes. An empty result string means
            // success, and any other text is the error to show and throw.
            String resultMessage = getServiceProvider().getService(AuthenticationService.class).
                    authenticateAsync("", AuthenticationMethod.Token, serverType.get(), token.get(), url.get(), "").get();
            result.set(resultMessage);
        } catch (InterruptedException | ExecutionException e) {
            // The status shows an empty message, and the localized text goes into the exception.
            updateStatus(TestConnectionStatus.FAILURE, "");
            throw new ApplyException(Messages.getMessage("AuthenticationValidationExecutionError"));
        }

        if (!result.get().isEmpty()) {
            updateStatus(TestConnectionStatus.FAILURE, result.get());
            throw new ApplyException(result.get());
        }

        // On success the token itself is not kept in the applied model. Only the URL, the
        // default-URL flag and the fact that a password is stored are recorded.
        getModel().ifPresent(model -> {
            if (model.getAppliedModel() == null) {
                model.setAppliedModel(new AuthenticationModel());
            }

            model.getAppliedModel().setServerUrl(url.get());
            model.getAppliedModel().setUsingDefaultUrl(defaultCheck.get());
            model.getAppliedModel().setPasswordStored(true);

            updateStatus(TestConnectionStatus.SUCCESS, Messages.getMessage("AuthenticationSuccessMessage"));

            getView().ifPresent(view -> view.setTokenIsStored(model.getAppliedModel().isPasswordStored()));
        });
    }

    @Override
    public void reset() {
        // Does nothing until an applied model exists. Otherwise it restores the URL and checkbox,
        // clears the token and hides the status, then recomputes whether the token shows as
        // stored.
        Fluent.beginOnMainThread().then(() -> {
            getView().ifPresent(view -> {
                getModel().ifPresent(model -> {
                    if (model.getAppliedModel() != null) {
                        view.setUrl(model.getAppliedModel().getServerUrl());
                        view.checkDefaultUrlCheckbox(model.getAppliedModel().isUsingDefaultUrl());
                        // The URL field is locked only when the model offers a default URL and the
                        // applied settings use it. For example, hasDefaultUrl true with
                        // usingDefaultUrl true disables the field, and every other combination
                        // enables it.
                        view.enableUrlTextField(!model.hasDefaultUrl() || !model.getAppliedModel().isUsingDefaultUrl());
                        view.clearToken();
                        view.setFocusToTestConnectionButton();

                        hideTestConnectionStatus();
                        handleUrlOrTokenChanged();
                    }
                });
            });
        });
    }

    /**
     * With no saved server, the model's default URL is used and no password is marked as stored,
     * so the view starts with the default checkbox ticked.
     */
    private void populateFieldsWithServerInfo(GetActiveServerInfoResponse response) {
        AuthenticationModel authModel = new AuthenticationModel();
        // A saved server counts as using the default URL only when its URL equals
        // SOLNOTIX_DEFAULT_POLARIS_URL exactly. Its saved credentials are tested at once.
        if (response.hasServerInfo()) {
            authModel.setServerUrl(response.getServerInfo().getUrl());
            authModel.setUserName(response.getServerInfo().getAuthInfo().getUserName());
            authModel.setPasswordStored(true);
            authModel.setUsingDefaultUrl(response.getServerInfo().getUrl().
                    equals(EnvironmentUtils.SOLNOTIX_DEFAULT_POLARIS_URL.getValue()));

            testServerConnection(response.getServerInfo());
        } else {
            authModel.setServerUrl(getModel().map(ServerAuthenticationModel::getDefaultServerUrl).orElse(""));
            authModel.setUserName("");
            authModel.setPasswordStored(false);
            authModel.setUsingDefaultUrl(true);
        }

        getModel().ifPresent(model -> {
            model.setAppliedModel(authModel);
            Fluent.beginOnMainThread().then(() -> {
                getView().ifPresent(view -> {
                    view.setUrl(model.getAppliedModel().getServerUrl());
                    view.setTokenIsStored(model.getAppliedModel().isPasswordStored());

                    view.checkDefaultUrlCheckbox(model.getAppliedModel().isUsingDefaultUrl());
                    view.enableUrlTextField(!model.hasDefaultUrl() || !model.getAppliedModel().isUsingDefaultUrl());

                    view.updateConfigureSourceWarning(isModified());
                });
            });
        });
    }

    private void openServerUrl() {
        getView().ifPresent(view -> UrlUtils.createUrlAndRun(view.getUrl(),
                u -> getServiceProvider().getService(WebBrowserService.class).browse(u)));
    }

    /**
     * A null argument makes testServerConnection build the server info from what is currently
     * typed in the view.
     */
    private void testConnection() {
        testServerConnection(null);
    }

    private void testServerConnection(@Nullable ServerInfo serverInfo) {
        getView().ifPresent(view -> {
            getModel().ifPresent(model -> {
                ServerInfo serverInfoToTest;
                if (serverInfo == null) {
                    // The typed token is encoded as UTF-8 bytes and sent as a token-method key
                    // together with the view's URL and the model's server type.
                    byte[] pwBytes = (new String(view.getToken())).getBytes(StandardCharsets.UTF_8);
                    serverInfoToTest = ServerInfo.newBuilder().setType(model.getServerType()).setUrl(view.getUrl()).setAuthInfo(
                            ServerInfo.AuthInfo.newBuilder().setMethod(AuthenticationMethod.Token)
                                    .setKey(ByteString.copyFrom(pwBytes)).build()).build();
                } else {
                    serverInfoToTest = serverInfo;
                }

                // WAITING is shown before the background call, so the user sees progress while the
                // test runs.
                updateStatus(TestConnectionStatus.WAITING, Messages.getMessage("ServerAuthenticationTestingConnection"));

                Fluent.beginOnBackgroundThread().then(() -> {
                    TestServerConnectionResponse result = getServiceProvider().getService(AuthenticationService.class)
                            .testServerConnection(serverInfoToTest);

                    // Only a Success status counts as SUCCESS. Every other status is shown as
                    // FAILURE with the server's message.
                    TestConnectionStatus status = (result.getStatus() == TestServerConnectionResponse.Status.Success)
                            ? TestConnectionStatus.SUCCESS : TestConnectionStatus.FAILURE;

                    updateStatus(status, result.getStatusMessage());
                });
            });
        });
    }

    /**
     * Always posts to the main thread, so it can be called from the background test or from apply.
     */
    private void updateStatus(TestConnectionStatus status, String text) {
        Fluent.beginOnMainThread().then(() -> getView().ifPresent(view -> view.updateConnectionStatus(status, text)));
    }

    private void handleUrlOrTokenChanged() {
        Fluent.beginOnMainThread().then(() -> {
            getView().ifPresent(view -> {
                getModel().ifPresent(model -> {
                    // The token shows as stored only while the fields match the applied model and
                    // that model had a stored password. Without an applied model, none shows as stored.
                    view.setTokenIsStored(!isModified() && model.getAppliedModel() != null
                            && model.getAppliedModel().isPasswordStored());
                });
            });
        });
    }

    private void handleUrlSettingChanged(Boolean useDefaultUrl) {
        Fluent.beginOnMainThread().then(() -> {
            getView().ifPresent(view -> getModel().ifPresent(model -> {
                view.enableUrlTextField(!model.hasDefaultUrl() || !useDefaultUrl);

                // When the checkbox is ticked, the URL is replaced with the default if it differs.
                // When it is unticked, the typed URL is kept.
                if (useDefaultUrl && !view.getUrl().equals(model.getDefaultServerUrl())) {
                    view.setUrl(model.getDefaultServerUrl());
                }

                // Called to refresh the configure-source warning, which isModified(view) updates.
                // The result is not used.
                isModified();
            }));
        });
    }

    /**
     * Compares the view with the applied model and updates the warning every time it runs. With no
     * applied model it reports false.
     */
    private boolean isModified(ServerAuthenticationView view) {
        boolean isModified = getModel().map(model -> {
            if (model.getAppliedModel() != null) {
                boolean isServerUrlModified = !model.getAppliedModel().getServerUrl().equals(view.getUrl());
                // The XOR is true exactly when the two flags differ. For example, applied true and
                // view false gives true.
                boolean isUsingDefaultUrlModified =
                        model.getAppliedModel().isUsingDefaultUrl() ^ view.getUseDefaultUrlSetting();
                // Arrays.equals compares contents, so an empty typed token matches an empty stored
                // password but not one that is set.
                boolean isTokenModified = !Arrays.equals(model.getAppliedModel().getPassword(), view.getToken());

                if (isServerUrlModified || isUsingDefaultUrlModified || isTokenModified) {
                    return true;
                }

                return false;
            } else {
                return false;
            }
        }).orElse(false);
        view.updateConfigureSourceWarning(isModified);

        return isModified;
    }

    private void updateProxySettings() {
        // The status callback may arrive on any thread, so the view update is posted to the main
        // thread.
        ProxyConfigUtils.refreshProxySettings(getServiceProvider(), status -> getView()
                .ifPresent(view -> Fluent.beginOnMainThread()
                        .then((Consumer<Void>) aVoid -> view.setProxyStatus(status))));
    }

    private void hideTestConnectionStatus() {
        updateStatus(TestConnectionStatus.HIDDEN, "");
    }
}
