/*
 * Loads, compares and saves the controller's proxy settings for a preferences view. On init, the
 * user configuration is fetched on a background thread, parsed into the model, pushed to the view
 * and kept as the baseline in oldState. isConfigUpdated compares the view's fields with that
 * baseline. apply runs a chain of steps: fetch the config, overlay the view's proxy settings and
 * any typed passwords, send the update, then report the status. The newUserConfig reference
 * carries the merged config from the update step to the status step. View fields are read through
 * runOnMainThreadAsync while the chain itself runs in the background.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.BoolValue;
import com.solnotix.controller.HttpProxyConfig;
import com.solnotix.controller.ProxyConfig;
import com.solnotix.controller.StringValue;
import com.solnotix.controller.Uint32Value;
import com.solnotix.controller.UserConfig;
import com.solnotix.controller.services.config.GetConfigurationRequest;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.controller.services.config.UpdateConfigurationResponse;
import com.solnotix.controller.services.config.UserSecrets;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.view.ProxyModel;
import com.solnotix.core.models.view.ProxyView;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyPreferencesViewPresenter extends AbstractViewPresenter<ProxyView, ProxyModel> {

    private static final CSLogger logger = Logger.getLogger(ProxyPreferencesViewPresenter.class.getName());

    /**
     * Baseline for change detection, taken from the last load or successful save. It stays null
     * until the first load returns a response, and while it is null isConfigUpdated answers false.
     */
    private ProxyModel oldState;

    /**
     * Replaced with a fresh reference on every save. updateConfiguration fills it and the final
     * chain step reads it, so it only holds a value once the fetch and the merge have both
     * succeeded.
     */
    private AtomicReference<UserConfig> newUserConfig;

    public ProxyPreferencesViewPresenter(
            @NotNull ServiceProvider serviceProvider,
            @Nullable ProxyView view,
            @Nullable ProxyModel model) {
        super(serviceProvider, view, model);
    }

    @Override
    protected void initView(ProxyModel model) {
        super.initView(model);

        initializeAndSetModel(model);
    }

    private void initializeAndSetModel(ProxyModel model) {
        // Without a view nothing is fetched. A null response, which getConfiguration returns when
        // no configuration service exists, leaves the model, the view and oldState untouched.
        getView().ifPresent((ProxyView view) -> {
            view.showLoadingSpinner(true, Messages.getMessage("PreferencesViewProxySettingsLoading"));
            Fluent.beginOnBackgroundThread()
                    .thenAsync((given) -> getConfiguration())
                    .then((GetConfigurationResponse response) -> {
                        if (response != null) {
                            model.parseUserConfig(response.getUserConfig());
                            view.setModel(model);
                            // From this point isConfigUpdated can return true, because a baseline
                            // now exists.
                            oldState = model;
                        }
                    });
        });
    }

    /**
     * Saves the current proxy settings.
     *
     * @return true if a save occurred
     */
    public boolean apply() {
        // Failures raised while waiting on the save chain are logged and reported as "no save"
        // instead of being propagated.
        try {
            return saveState();
        } catch (ExecutionException e) {
            logger.error("Unexpected error saving proxy settings", e);
            return false;
        }
    }


    /**
     * Returns true as soon as any compared field differs from the baseline; for example, baseline
     * host "proxy" with view host "proxy2" gives true. Without a baseline or a view it returns
     * false.
     */
    public boolean isConfigUpdated(){

        if (oldState == null){
            return false;
        }

        ProxyView view = getView().orElse(null);
        if (view == null) {
            return false;
        }

        // A password field counts as unchanged when it is empty or still shows this filler text,
        // so only a newly typed password marks the settings as changed.
        String fillerPassword = Messages.getMessage("PreferencesViewProxySettingsPasswordFiller");

        if ((view.isNoProxyEnabled() == oldState.isNoProxy())
                && (view.isSystemProxyEnabled() == oldState.isSystemProxy())
                && (view.isHttpProxyEnabled() == oldState.isHttpProxyEnabled())
                && (view.getHttpHostName().equals(oldState.getHttpHostName()))
                && (view.getHttpPortNumber().equals(oldState.getHttpPortNumber()))
                && (view.isHttpProxyAuthenticated() == oldState.isHttpProxyAuthenticationEnabled())
                && (view.getHttpLogin().equals(oldState.getHttpLogin()))
                && (view.getHttpPassword().equals(fillerPassword) || view.getHttpPassword().isEmpty())
                && (view.isHttpsProxyEnabled() == oldState.isHttpsProxyEnabled())
                && (view.getHttpsHostName().equals(oldState.getHttpsHostName()))
                && (view.getHttpsPortNumber().equals(oldState.getHttpsPortNumber()))
                && (view.isHttpsProxyAuthenticated() == oldState.isHttpsProxyAuthenticationEnabled())
                && (view.getHttpsLogin().equals(oldState.getHttpsLogin()))
                && (view.getHttpsPassword().equals(fillerPassword) || view.getHttpsPassword().isEmpty())
                && (view.getBypassHosts().equals(oldState.getBypassList()))){

            return false;
        }

        return true;
    }

    /**
     * Save the change made to the proxy settings to the controller.
     *
     * @return true if save occurred
     * @throws ExecutionException ExecutionException
     */
    private boolean saveState() throws ExecutionException {

        final ProxyView view = getView().orElse(null);
        if (view == null) {
            return false;
        }

        // A new reference per save keeps a previous save's merged config from reaching this save's
        // status step.
        newUserConfig = new AtomicReference<>();
        view.showLoadingSpinner(true, Messages.getMessage("PreferencesViewProxySettingsSaving"));
        ListenableFuture<Boolean> success =
                Fluent.beginOnBackgroundThread()
                        .thenAsync((given) -> getConfiguration())
                        .thenAsync(this::updateConfiguration)
                        .thenAsync((given) -> updateStatus((UpdateConfigurationResponse) given, newUserConfig.get()))
                        .toFuture();
        // Boolean.TRUE.equals maps the null result of any early exit to false, the same as a save
        // that came back with errors.
        return Boolean.TRUE.equals(Threading.join(success));
    }

    /**
     * Create GetConfigurationRequest and return the controller config.
     *
     * @return controller settings
     */
    private ListenableFuture<GetConfigurationResponse> getConfiguration() {

        // The request is scoped to the current analysis context's id.
        GetConfigurationRequest request = GetConfigurationRequest.newBuilder()
                .setContextId(getServiceProvider().getService(AnalysisContextService.class).getContextId())
                .build();

        ConfigurationService configurationService =
                getServiceProvider().getService(ControllerClientService.class)
                        .getConfigurationService().orElse(null);
        if (configurationService == null) {
            // A completed future holding null stands for "no service", and each later step checks
            // for null instead of failing.
            return MoreFutures.immediateNull();
        }
        return configurationService.getConfiguration(request);
    }

    /**
     * Update controller service with new proxy settings.
     *
     * @param getConfigurationResponse get controller config
     * @return the update response
     * @throws ExecutionException ExecutionException
     */
    private ListenableFuture<UpdateConfigurationResponse> updateConfiguration(GetConfigurationResponse getConfigurationResponse)
            throws ExecutionException, InterruptedException {

        ConfigurationService configurationService = getServiceProvider().getService(ControllerClientService.class)
                .getConfigurationService().orElse(null);

        // A null response from the fetch step ends the save here, so newUserConfig remains unset.
        if (configurationService == null || getConfigurationResponse == null) {
            return MoreFutures.immediateNull();
        }

        UserConfig oldUserConfig = getConfigurationResponse.getUserConfig();
        // toBuilder keeps every other user-config field from the controller and replaces only the
        // proxy section. The get() call waits for the view to be read on the main thread.
        UserConfig newConfig = oldUserConfig.toBuilder()
                .setProxyConfig(getCurrentProxyConfig().get())
                .build();

        newUserConfig.set(newConfig);

        UpdateConfigurationRequest.Builder requestBuilder = UpdateConfigurationRequest
                .newBuilder()
                .setUserConfig(newConfig);

        // Secrets are null only when the view has gone, and in that case the request is sent
        // without them.
        UserSecrets secrets = getUserSecrets().get();
        if (secrets != null) {
            requestBuilder.setUserSecrets(secrets);
        }

        return configurationService.updateConfiguration(requestBuilder.build());
    }

    /**
     * Apply the changes made in the view to the ProxyConfig.
     *
     * @return ProxyConfig
     */
    private ListenableFuture<ProxyConfig> getCurrentProxyConfig() {
        // The view is read inside a main-thread task and its values are turned into a ProxyConfig.
        // The result is null if the view is no longer present.
        return Threading.runOnMainThreadAsync(given -> {
            ProxyView view = getView().orElse(null);
            if (view == null) {
                return null;
            }

            ProxyConfig.Builder proxyConfigBuilder = ProxyConfig.newBuilder();

            // These two flags are always written, even when false, whereas the HTTP, HTTPS and
            // bypass parts below are written only when something in them is set.
            proxyConfigBuilder.setNoProxy(BoolValue.newBuilder().setValue(view.isNoProxyEnabled()).build());
            proxyConfigBuilder.setUseSystemProxy(BoolValue.newBuilder().setValue(view.isSystemProxyEnabled()).build());

            // An untouched section is left out entirely rather than sent as an empty config.
            if (httpSectionNotEmpty(view)) {
                proxyConfigBuilder.setHttpProxyConfig(getCurrentHttpProxyConfig(view));
            }

            if (httpsSectionNotEmpty(view)) {
                proxyConfigBuilder.setHttpsProxyConfig(getCurrentHttpsProxyConfig(view));
            }

            // An empty bypass list leaves the field unset instead of sending an empty string.
            if (!view.getBypassHosts().isEmpty()) {
                proxyConfigBuilder.setBypassHosts(StringValue.newBuilder().setValue(view.getBypassHosts()).build());
            }

            return proxyConfigBuilder.build();
        });
    }

    /**
     * Returns true if any field of the https (secure) section of the view is set; false, otherwise.
     *
     * @param view ProxyView
     * @return boolean
     */
    private boolean httpsSectionNotEmpty(ProxyView view) {
        // The password is not checked, so a section where only a password was typed still counts
        // as empty and is left out of the config.
        if (!view.isHttpsProxyEnabled()
                && view.getHttpsHostName().isEmpty()
                && view.getHttpsPortNumber().isEmpty()
                && !view.isHttpsProxyAuthenticated()
                && view.getHttpsLogin().isEmpty()) {

            return false;
        }

        return true;
    }

    /**
     * Returns true if any field of the http (not secure) section of the view is set; false, otherwise.
     *
     * @param view ProxyView
     * @return boolean
     */
    private boolean httpSectionNotEmpty(@NotNull ProxyView view) {
        if (!view.isHttpProxyEnabled()
                && view.getHttpHostName().isEmpty()
                && view.getHttpPortNumber().isEmpty()
                && !view.isHttpProxyAuthenticated()
                && view.getHttpLogin().isEmpty()) {

            return false;
        }

        return true;
    }

    /**
     * Apply changes made in the https (secure) section of the view to the HttpProxyConfig.
     *
     * @param view ProxyView
     * @return HttpProxyConfig
     */
    private HttpProxyConfig getCurrentHttpsProxyConfig(@NotNull ProxyView view) {
        HttpProxyConfig.Builder httpsProxyConfigBuilder = HttpProxyConfig.newBuilder();
        // Only true flags and non-empty strings are set; a false flag stays unset rather than
        // being written as an explicit false.
        if (view.isHttpsProxyEnabled()) {
            httpsProxyConfigBuilder.setEnabled(BoolValue.newBuilder().setValue(true).build());
        }
        if (!view.getHttpsHostName().isEmpty()) {
            httpsProxyConfigBuilder.setHostName(StringValue.newBuilder().setValue(view.getHttpsHostName()).build());
        }
        if (!view.getHttpsPortNumber().isEmpty()) {
            // The text is parsed as a decimal number, so "8080" becomes 8080. Non-numeric text
            // makes Integer.parseInt throw NumberFormatException.
            httpsProxyConfigBuilder.setPort(Uint32Value.newBuilder().
                    setValue(Integer.parseInt(view.getHttpsPortNumber())).build());
        }
        if (view.isHttpsProxyAuthenticated()) {
            httpsProxyConfigBuilder.setAuthenticated(BoolValue.newBuilder().setValue(true).build());
        }
        if (!view.getHttpsLogin().isEmpty()) {
            httpsProxyConfigBuilder.setUsername(StringValue.newBuilder().setValue(view.getHttpsLogin()).build());
        }

        return httpsProxyConfigBuilder.build();
    }

    /**
     * Apply changes made in the http (not secure) section of the view to the HttpProxyConfig.
     *
     * @param view ProxyView
     * @return HttpProxyConfig
     */
    private HttpProxyConfig getCurrentHttpProxyConfig(@NotNull ProxyView view) {
        HttpProxyConfig.Builder httpProxyConfigBuilder = HttpProxyConfig.newBuilder();
        // This mirrors the HTTPS builder field by field, with the same rule of setting only true
        // flags and non-empty strings.
        if (view.isHttpProxyEnabled()) {
            httpProxyConfigBuilder.setEnabled(BoolValue.newBuilder().setValue(true).build());
        }

        if (!view.getHttpHostName().isEmpty()) {
            httpProxyConfigBuilder.setHostName(StringValue.newBuilder().setValue(view.getHttpHostName()).build());
        }

        if (!view.getHttpPortNumber().isEmpty()) {
            httpProxyConfigBuilder.setPort(Uint32Value.newBuilder().
                    setValue(Integer.parseInt(view.getHttpPortNumber())).build());
        }

        if (view.isHttpProxyAuthenticated()) {
            httpProxyConfigBuilder.setAuthenticated(BoolValue.newBuilder().setValue(true).build());
        }

        if (!view.getHttpLogin().isEmpty()) {
            httpProxyConfigBuilder.setUsername(StringValue.newBuilder().setValue(view.getHttpLogin()).build());
        }

        return httpProxyConfigBuilder.build();
    }

    /**
     * Apply any change made to the passwords to proto buffer UserSecrets.
     *
     * @return UserSecrets
     */
    private ListenableFuture<UserSecrets> getUserSecrets() {
        // Only passwords the user actually typed are sent; an empty field or one that still shows
        // the filler leaves that secret unset in the request. The result is null when the view is
        // gone.
        return Threading.runOnMainThreadAsync(given -> {
            ProxyView view = getView().orElse(null);

            String fillerPassword = Messages.getMessage("PreferencesViewProxySettingsPasswordFiller");

            if (view != null) {
                UserSecrets.Builder userSecretsBuilder = UserSecrets.newBuilder();

                if (!view.getHttpPassword().isEmpty() && (!view.getHttpPassword().equals(fillerPassword))) {
                    userSecretsBuilder.setHttpProxyPassword(view.getHttpPassword());
                }

                if (!view.getHttpsPassword().isEmpty() && (!view.getHttpsPassword().equals(fillerPassword))) {
                    userSecretsBuilder.setHttpsProxyPassword(view.getHttpsPassword());
                }

                return userSecretsBuilder.build();
            }

            return null;
        });
    }

    /**
     * Display the status of our proxy update and clear/reset the password textbox data.
     *
     * @param updateConfigurationResponse status response from saving proxy config
     * @return true if zero error, false otherwise
     */
    private ListenableFuture<Boolean> updateStatus(UpdateConfigurationResponse updateConfigurationResponse,
            UserConfig newUserConfig) {
        // A null response means an earlier step exited early, and the null result that follows
        // becomes false in saveState.
        ProxyView view = getView().orElse(null);
        if (updateConfigurationResponse == null || view == null) {
            return MoreFutures.immediateNull();
        }

        List<com.solnotix.controller.services.tool.Error> errorList = updateConfigurationResponse.getErrorList();
        // Every error message is followed by a newline, so the errors "a" and "b" are shown as
        // "a\nb\n" with a failure status.
        if (!errorList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (com.solnotix.controller.services.tool.Error error : errorList) {
                builder.append(error.getMessage()).append("\n");
            }
            view.showStatusMessage(false, builder.toString());
        } else {
            view.showStatusMessage(true,
                    Messages.getMessage("PreferencesViewProxySettingsSuccessMessage"));

            // Listeners are told about a proxy change only when the update reported no errors.
            getServiceProvider().getService(PluginStateService.class)
                    .notifyListenersOfStateChange(
                            PluginStateService.PluginStateTypeEnum.CONTROLLER_PROXY_STATE_CHANGED);

            try {
                // Filler text is cleared only where the saved config has authentication off. A
                // section left out of the config reads as unauthenticated, because unset protobuf
                // message fields return defaults whose value is false.
                Threading.runOnMainThread(given -> {
                    String fillerPassword = Messages.getMessage("PreferencesViewProxySettingsPasswordFiller");
                    if (!newUserConfig.getProxyConfig().getHttpProxyConfig().getAuthenticated().getValue()) {
                        if ((view.getHttpPassword().equals(fillerPassword))) {
                            // authentication is off, so the filler password is cleared from the view
                            view.clearHttpPassword();
                        }
                    }
                    if (!newUserConfig.getProxyConfig().getHttpsProxyConfig().getAuthenticated().getValue()) {
                        if ((view.getHttpsPassword().equals(fillerPassword))) {
                            view.clearHttpsPassword();
                        }
                    }
                        return null;
                });
            } catch (ExecutionException e) {
                logger.error("Error updating proxy settings status", e);
            }
        }

        // After a clean save, the model is re-parsed from the config that was sent, so later
        // change checks compare against what the controller now holds.
        if (updateConfigurationResponse.getErrorCount() == 0) {
            getModel().ifPresent((model) -> {
                model.parseUserConfig(newUserConfig);
                oldState = model;
            });
            return Futures.immediateFuture(true);
        }

        // The controller reported at least one error, so the model and baseline are not updated.
        return Futures.immediateFuture(false);
    }
}
