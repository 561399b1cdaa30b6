/*
 * Reads and writes the workspace's issue source configuration through the controller's
 * configuration service. loadSourceConfiguration fetches the configuration and turns it into a
 * SourceDataModel that holds the team view source rows, the team view servers that have
 * authentication info, and the active source id. updateSources and updateActiveSource share one
 * read-modify-write sequence: it fetches the current configuration, replaces either the source
 * list or the active source id, saves the result, and yields an error message or an empty string.
 * Saving a source list also sends a LIST_CHANGED source state event.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.IssueSource;
import com.solnotix.controller.IssueSourceConfig;
import com.solnotix.controller.ProjectConfig;
import com.solnotix.controller.ServerConfig;
import com.solnotix.controller.ServerInfo;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.Servers;
import com.solnotix.controller.services.config.GetConfigurationRequest;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.controller.services.config.UpdateConfigurationResponse;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.issues.models.ConfiguredSourceRow;
import com.solnotix.core.issues.models.SourceDataModel;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.source.SourceStateEvent;
import com.solnotix.core.services.events.types.source.SourceStateEventFilter;
import com.solnotix.core.utils.Constants;
import com.solnotix.core.utils.ServerUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class SourceConfigurationLoader {

    private static final CSLogger logger = Logger.getLogger(SourceConfigurationLoader.class.getName());
    private final ServiceProvider serviceProvider;

    public SourceConfigurationLoader(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public ListenableFuture<SourceDataModel> loadSourceConfiguration(boolean includeDefaultSources) {
        ConfigurationService configService = getConfigurationService();
        // With no configuration service an empty SourceDataModel is returned at once, the same
        // result as for a failed or incomplete configuration response.
        if (configService == null) {
            return Futures.immediateFuture(new SourceDataModel());
        }

        GetConfigurationRequest request = GetConfigurationRequest.newBuilder()
                .setContextId(serviceProvider.getService(AnalysisContextService.class).getContextId())
                .build();
        // The includeDefaultSources flag affects only the conversion step, not the request.
        return MoreFutures.transform(configService.getConfiguration(request),
            response -> createSourceTableData(response, includeDefaultSources));

    }

    /**
     * Passing a null active source id leaves the saved active source unchanged.
     */
    public ListenableFuture<String> updateSources(List<ConfiguredSourceRow> configuredSourceRows) {
        return updateSourceConfiguration(configuredSourceRows, null);
    }

    /**
     * Each public caller passes exactly one non-null argument: a row list replaces the whole
     * configured source list, and an id replaces only the active source.
     */
    private ListenableFuture<String> updateSourceConfiguration(List<ConfiguredSourceRow> configuredSourceRows, String activeSourceId) {
        // True only when a row list was passed, so changing only the active source sends no
        // LIST_CHANGED event.
        AtomicReference<Boolean> sourcesChanged = new AtomicReference<>(false);
        if (configuredSourceRows != null) {
           sourcesChanged.set(true);
        }
        ConfigurationService configService = getConfigurationService();
        if (configService == null) {
            // This message becomes the future's value; the future itself does not fail.
            return Futures.immediateFuture("Unable to save config. Restart IDE and try again.");
        }

        // The current configuration is fetched again inside the chain rather than taken from an
        // earlier load, so the other workspace settings are saved as they stand when the update
        // runs.
        return Fluent.beginOnBackgroundThread()
                .thenAsync(ignored -> {
                    GetConfigurationRequest getRequest = GetConfigurationRequest.newBuilder()
                            .setContextId(serviceProvider.getService(AnalysisContextService.class).getContextId())
                            .build();
                    return configService.getConfiguration(getRequest);
                })
                .thenAsync(response -> {
                    // Each step receives the previous step's value untyped, hence the casts.
                    GetConfigurationResponse oldConfig = (GetConfigurationResponse) response;
                    ProjectConfig workspaceConfig = oldConfig.getWorkspaceConfig();
                    IssueSourceConfig.Builder sourceConfiguration = workspaceConfig.getIssueSourceConfig().toBuilder();
                    if (activeSourceId != null) {
                        sourceConfiguration.setActiveSourceId(activeSourceId);
                    }
                    if (configuredSourceRows != null) {
                        // Clears the list before re-adding, so the saved list matches the given
                        // rows. Rows whose getConfiguredSource is null are left out, and an empty
                        // row list removes every source.
                        sourceConfiguration.clearConfiguredSources();
                        for (ConfiguredSourceRow source : configuredSourceRows) {
                            if (source.getConfiguredSource() != null) {
                                sourceConfiguration.addConfiguredSources(source.getConfiguredSource());
                            }
                        }
                    }
                    ProjectConfig newConfig = workspaceConfig.toBuilder().setIssueSourceConfig(sourceConfiguration).build();
                    UpdateConfigurationRequest updateRequest = UpdateConfigurationRequest.newBuilder()
                            .setWorkspaceConfig(newConfig)
                            .build();
                    return configService.updateConfiguration(updateRequest);
                })
                .thenAsync(response -> {
                    UpdateConfigurationResponse updateResponse = (UpdateConfigurationResponse) response;
                    // When the update returns several errors, only the first one is reported.
                    if (updateResponse.getErrorCount() > 0) {
                        return Futures.immediateFuture(updateResponse.getError(0).getMessage());
                    }

                    // The event is sent only after a save that returned no errors.
                    if (sourcesChanged.get()) {
                        serviceProvider.getService(PluginEventService.class).notifyPluginEventListenersAsync(
                                new SourceStateEvent(),
                                Set.of(SourceStateEventFilter.LIST_CHANGED));
                    }

                    return Futures.immediateFuture("");
                }).toFuture();
    }

    private SourceDataModel createSourceTableData(GetConfigurationResponse configResponse, boolean includeDefaultSources) {
        List<ConfiguredSourceRow> sourceRows = new ArrayList<>();
        List<ServerType> servers = new ArrayList<>();
        // Both the workspace config, which holds the sources, and the user config, which holds the
        // server settings, are required; otherwise the problem is logged and an empty model is
        // returned.
        if (!configResponse.hasError() && configResponse.hasWorkspaceConfig() && configResponse.hasUserConfig()) {
            List<ConfiguredSource> configuredSourceList = configResponse.getWorkspaceConfig().getIssueSourceConfig().getConfiguredSourcesList();
            List<ServerType> configuredServerList = new ArrayList<>();
            for (ConfiguredSource configuredSource : configuredSourceList) {
                IssueSource source = configuredSource.getSource();
                // only add team view sources
                if (Constants.TEAM_VIEW_SERVERS.contains(source.getServerType())) {
                    // Looks up the customized server settings for the source's server type in the
                    // user config.
                    ServerInfo server = ServerUtils.getServerInfo(configResponse.getUserConfig().getServers(), source.getServerType()).getCustomized();
                    // skip servers without customized settings
                    if (server.equals(server.getDefaultInstanceForType())){
                        continue;
                    }
                    sourceRows.add(new ConfiguredSourceRow(configuredSource,
                            server.getType(),
                            ServerUtils.getShortName(server),
                            server.getUrl()));
                    // Recorded so the second pass adds no default row for this server type.
                    configuredServerList.add(source.getServerType());
                }
            }
            Servers configuredServers = configResponse.getUserConfig().getServers();
            // Example: if TEAM_VIEW_SERVERS holds Polaris and SoftwareRiskManager, the workspace
            // has one customized Polaris source, and both servers have auth info, then the first
            // pass gives the Polaris row. This pass lists both servers and, when
            // includeDefaultSources is true, adds a row only for SoftwareRiskManager; when it is
            // false, the rows hold Polaris alone.
            for (ServerType server : Constants.TEAM_VIEW_SERVERS) {
                ServerConfig serverConfig = ServerUtils.getServerInfo(configuredServers, server);
                // has auth info and it's a team view server type
                if (serverConfig.hasCustomized() && serverConfig.getCustomized().hasAuthInfo() && Constants.TEAM_VIEW_SERVERS.contains(server)) {
                    // add to available servers
                    servers.add(server);
                    if (includeDefaultSources && !configuredServerList.contains(server)) {
                        ServerInfo serverInfo = ServerUtils.getServerInfo(configResponse.getUserConfig().getServers(), server).getCustomized();
                        // add a configured source
                        sourceRows.add(new ConfiguredSourceRow(serverInfo.getType(),
                                ServerUtils.getShortName(serverInfo),
                                serverInfo.getUrl()));
                        // Marks the server as having a row, so it gets at most one default row.
                        configuredServerList.add(server);
                    }
                }
            }
            // The active source id is passed through as saved, even if none of the rows above
            // matches it.
            String activeSourceId = configResponse.getWorkspaceConfig().getIssueSourceConfig().getActiveSourceId();
            return new SourceDataModel(sourceRows, servers, activeSourceId);
        } else {
            // The controller's error message is logged when there is one; otherwise a missing
            // workspace or user config is reported generically.
            String message = configResponse.hasError() ? configResponse.getError().getMessage() : "missing config";
            logger.error(MessageFormat.format("Problem loading configuration: {0}", message));
            return new SourceDataModel();
        }
    }

    /**
     * Logs on each call that finds no service and returns null, which every caller checks before
     * use.
     */
    private ConfigurationService getConfigurationService() {
        ConfigurationService configService = serviceProvider.getService(ControllerClientService.class)
                .getConfigurationService()
                .orElse(null);
        if (configService == null) {
            logger.error("The configService request result was null.");
        }
        return configService;
    }

    /**
     * Leaves the source list untouched and sends no LIST_CHANGED event.
     */
    public ListenableFuture<String> updateActiveSource(String selectedSourceId) {
        return updateSourceConfiguration(null, selectedSourceId);
    }
}
