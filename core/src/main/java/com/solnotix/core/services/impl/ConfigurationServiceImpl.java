/*
 * Fetches and updates the user configuration through the controller's configuration client. Each
 * request runs on a background thread, and the response is handed to a consumer supplied by the
 * caller. Both methods look up the controller client afresh on each call. When the client has no
 * configuration service, nothing is sent and the consumer is never called. Results arrive
 * asynchronously, so callers cannot rely on the consumer having run when the method returns.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.UserConfig;
import com.solnotix.controller.services.config.GetConfigurationRequest;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.controller.services.config.UpdateConfigurationResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ConfigurationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link ConfigurationService} that calls through to the Controller configuration service.
 */
public class ConfigurationServiceImpl extends ProviderBase implements ConfigurationService {
    private static final CSLogger logger = Logger.getLogger(ConfigurationServiceImpl.class);

    /**
     * @param serviceProvider the provider to get needed services.
     */
    public ConfigurationServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public void getUserConfigurationAndHandleResponse(Consumer<UserConfig> postGetUserConfigAction)  {

        // The request asks for configuration without project entries and is tied to the current
        // analysis context id, which is read at call time.
        GetConfigurationRequest request = GetConfigurationRequest.newBuilder()
                .setFilter(GetConfigurationRequest.Filter.newBuilder()
                        .setExcludeProjects(true))
                .setContextId(getServiceProvider().getService(AnalysisContextService.class).getContextId())
                .build();
        Optional<com.solnotix.core.controller.ConfigurationService> configurationService =
                getServiceProvider().getService(ControllerClientService.class).getConfigurationService();

        configurationService.ifPresent(cs ->
                Fluent.beginOnBackgroundThread()
                        .thenAsync(data -> cs.getConfiguration(request))
                        .then((Consumer<GetConfigurationResponse>) response -> {
                            // A null response is passed on as null, so the consumer must accept
                            // null.
                            postGetUserConfigAction.accept(response == null ? null : response.getUserConfig());
                        }));
    }

    @Override
    public void updateConfigurationAndHandleResponse(UpdateConfigurationRequest request,
                                                     Consumer<UpdateConfigurationResponse> postUpdateConfigAction) {
        Optional<com.solnotix.core.controller.ConfigurationService> configurationService =
                getServiceProvider().getService(ControllerClientService.class).getConfigurationService();
        // The response goes to the consumer unchanged, with no null check here, unlike the get
        // path.
        configurationService.ifPresent(cs ->
                Fluent.beginOnBackgroundThread()
                        .thenAsync(data -> cs.updateConfiguration(request))
                        .then(postUpdateConfigAction));

    }
}
