/*
 * Connects the plugin to the controller's configuration and tool services for server sign-in and
 * tool setup. Each public method builds a protobuf request stamped with the current analysis
 * context id, adding the context root for tool and server queries. Most of them then hand the
 * request to the controller on a background thread via Fluent, so callers get a ListenableFuture.
 * Authentication outcomes become user-facing message strings and are also broadcast as
 * AuthenticationStateEvent through the plugin event service. Tool setup can post a
 * beginning-installation alert first when local tools are missing. getConnectedServerFoundForType
 * blocks while it waits on getActiveServerOfTypes and then on testServerConnection.
 */
package com.solnotix.core.services.impl;

import static com.solnotix.core.services.concurrent.utils.MoreFutures.immediateNull;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerInfo;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.AuthenticationMethodRequest;
import com.solnotix.controller.services.config.AuthenticationMethodResponse;
import com.solnotix.controller.services.config.AuthenticationRequest;
import com.solnotix.controller.services.config.AuthenticationResponse;
import com.solnotix.controller.services.config.GetActiveServerInfoRequest;
import com.solnotix.controller.services.config.GetActiveServerInfoResponse;
import com.solnotix.controller.services.config.ServerInfoFilter;
import com.solnotix.controller.services.config.TestServerConnectionRequest;
import com.solnotix.controller.services.config.TestServerConnectionResponse;
import com.solnotix.controller.services.tool.SetupToolRequest;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.ToolService;
import com.solnotix.core.models.entitlement.Authentication;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEvent;
import com.solnotix.core.utils.ConversionUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.UrlUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import vendor.com.google.protobuf.ByteString;

public class AuthenticationServiceImpl extends ProviderBase implements AuthenticationService {
    /**
     * Records failures that the blocking server lookups catch and do not rethrow.
     */
    private static final CSLogger logger = Logger.getLogger(AuthenticationServiceImpl.class.getName());
    /**
     * Seconds that addBeginningInstallMessage waits on its background thread before it posts
     * the beginning-installation alert.
     */
    private static final int AUTH_SUCCESS_SLEEP_SECONDS = 2;
    /**
     * Same provider that is handed to ProviderBase; determineAuthTypeAsync and authenticateAsync
     * reach the controller through this field, while the other methods use getServiceProvider().
     */
    private final ServiceProvider serviceProvider;

    public AuthenticationServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        this.serviceProvider = serviceProvider;
    }

    /**
     * Asks the controller which authentication method and server type apply to a user on a server
     * URL; only the user name goes into the request. Without a configuration service the future
     * completes at once with an unknown method, an unknown type and an unavailable-service
     * message, rather than failing.
     */
    @Override
    public ListenableFuture<AuthenticationMethodResponse> determineAuthTypeAsync(String username, String serverUrl, LicensedToolsConfig.Type toolType) {
        ConfigurationService configService = serviceProvider.getService(ControllerClientService.class).getConfigurationService().orElse(null);
        if (configService == null) {
            return Futures.immediateFuture(AuthenticationMethodResponse.newBuilder()
                    .setAuthMethod(AuthenticationMethod.UnknownAuthenticationMethod)
                    .setServerType(ServerType.UnknownServerType)
                    .setMessage(MessageFormat
                            .format(Messages.getMessage("ControllerOrServiceUnavailable"), "ConfigurationService"))
                    .build());
        }

        ServerInfo.AuthInfo.Builder authInfoBuilder = ServerInfo.AuthInfo.newBuilder();
        authInfoBuilder.setUserName(username);
        ServerInfo.Builder serverInfoBuilder = ServerInfo.newBuilder();
        serverInfoBuilder.setUrl(serverUrl).setAuthInfo(authInfoBuilder);
        // Only Black Duck gets a concrete server type here; every other tool type is sent as
        // UnknownServerType.
        serverInfoBuilder.setType(toolType == LicensedToolsConfig.Type.Blackduck ? ServerType.BlackDuckHub : ServerType.UnknownServerType);

        AnalysisContextService analysisContextService = getServiceProvider().getService(AnalysisContextService.class);
        AuthenticationMethodRequest authMethodRequest = AuthenticationMethodRequest.newBuilder()
                .setServerInfo(serverInfoBuilder)
                .setContextId(analysisContextService.getContextId())
                .build();

        // The request is built on the caller's thread; only the controller query runs after the
        // hop to a background thread, and its response future is passed straight through.
        return Fluent.beginOnBackgroundThread()
                .thenAsync((aVoid) -> configService.queryAuthenticationMethodAsync(authMethodRequest))
                .toFuture();
    }

    /**
     * Resolves to a message string that is shown on failure. Problems found before the controller
     * is contacted (no configuration service, or a URL that cannot be parsed) return their message
     * at once and fire no authentication event.
     */
    @Override
    public ListenableFuture<String> authenticateAsync(String username, AuthenticationMethod authMethod, ServerType serverType, char[]authString, String serverURL, String authKey) {
        ConfigurationService configService = serviceProvider.getService(ControllerClientService.class).getConfigurationService().orElse(null);
        if (configService == null) {
            return Futures.immediateFuture(MessageFormat
                    .format(Messages.getMessage("ControllerOrServiceUnavailable"), "ConfigurationService"));
        }

        final AuthenticationRequest authRequest = createAuthenticationRequest(username, authMethod, serverType, authString, serverURL, authKey);
        // A null request means createAuthenticationRequest could not parse a non-empty server URL.
        if (authRequest == null)
            return Futures.immediateFuture(Messages.getMessage("AuthenticationFailureInvalidServerUrl"));

        return Fluent.beginOnBackgroundThread()
                .thenAsync((aVoid) -> configService.authenticateAsync(authRequest))
                .then(rawResult -> {
                    AuthenticationResponse result = (AuthenticationResponse) rawResult;
                    // A null response is counted as success, the same as a Success status.
                    if (result == null || result.getStatus() == AuthenticationResponse.Status.Success) {
                        // Every outcome branch broadcasts its verdict before returning, so event
                        // listeners and the caller see the same result.
                        handleAuthenticationResult(true, serverType, serverURL);
                        return ""; //empty means successful
                    }
                    // Failure text is chosen in this order: the controller's status message, then
                    // a generic server failure message when a URL was given.
                    if (!StringUtils.isEmpty(result.getStatusMessage())) {
                        handleAuthenticationResult(false, serverType, serverURL);
                        return result.getStatusMessage();
                    } else if (!StringUtils.isEmpty(serverURL)) {
                        handleAuthenticationResult(false, serverType, serverURL);
                        return Messages.getMessage("AuthenticationFailureWithServerText");
                    }
                    // Reached only for a non-success status with an empty status message and an
                    // empty server URL. For example, a Failure response with no message and
                    // serverURL "" ends here and is reported to listeners as a successful sign-in.
                    handleAuthenticationResult(true, serverType, serverURL);
                    return ""; //empty means successful
                })
                .toFuture();
    }

    /**
     * Both entry points share installOrUpdateTool; the flag picks updateToolsAsync or
     * setupToolsAsync.
     */
    @Override
    public ListenableFuture<Void> updateToolAsync(LicensedToolsConfig.Type tool) {
        return installOrUpdateTool(tool, true);
    }

    @Override
    public ListenableFuture<Void> installToolAsync(LicensedToolsConfig.Type tool) {
        return installOrUpdateTool(tool, false);
    }

    /**
     * Sends a setup request for the current context on a background thread, without setting the
     * dry-run flag. A null tool adds no tool to the request. Without a tool service nothing is
     * sent and the future completes with null. The last step discards the controller's response,
     * so callers learn only of completion or failure.
     */
    private ListenableFuture<Void> installOrUpdateTool(LicensedToolsConfig.Type tool, boolean isUpdate) {
        return Fluent.beginOnBackgroundThread()
                .thenAsync((aVoid) -> {
                    ToolService toolService = getServiceProvider().getService(ControllerClientService.class).getToolService().orElse(null);
                    if (toolService == null)
                        return immediateNull();
                    AnalysisContextService analysisContextService = getServiceProvider().getService(AnalysisContextService.class);
                    SetupToolRequest.Builder setupRequest = SetupToolRequest.newBuilder()
                            .setContextId(analysisContextService.getContextId())
                            .setProjectRootPath(analysisContextService.getContextRoot());
                    if (tool != null)
                        setupRequest.addTool(tool);
                    if (isUpdate)
                        return toolService.updateToolsAsync(setupRequest.build());
                    else
                        return toolService.setupToolsAsync(setupRequest.build());
                })
                .thenAsync((aVoid) -> immediateNull())
                .toFuture();
    }

    /**
     * Like installOrUpdateTool, but it carries the dry-run flag and, for a real run, may post a
     * beginning-installation alert first. The service lookups happen inside the background step,
     * so they reflect state when the step runs, not when the method is called.
     */
    @Override
    public ListenableFuture<Void> setUpToolAsync(LicensedToolsConfig.Type toolType, boolean isDryRun, boolean isUpdate) {
        return Fluent.beginOnBackgroundThread()
                .thenAsync((aVoid) -> {
                    ToolService toolService = getServiceProvider().getService(ControllerClientService.class).getToolService().orElse(null);
                    if (toolService == null)
                        return immediateNull();

                    // Determine if we should add the beginning of installation message to notifications list
                    ToolStateService toolStateService = getServiceProvider().getService(ToolStateService.class);
                    if (!isDryRun) {
                        // A null toolType is not Black Duck, so it takes the Coverity branch: with
                        // toolType null and no local Coverity tools, the coverity-analysis alert
                        // is posted. Dry runs never post an alert.
                        if (toolType != LicensedToolsConfig.Type.Blackduck && !toolStateService.isLocalCoverityToolsAvailable()) {
                            // The alert is posted before the setup request goes out, so that the
                            // controller's messages about the setup replace it, not the reverse.
                            addBeginningInstallMessage("coverity-analysis");
                        } else if (toolType == LicensedToolsConfig.Type.Blackduck && !toolStateService.isLocalBlackDuckToolsAvailable()) {
                            addBeginningInstallMessage("blackduck");
                        }
                    }

                    AnalysisContextService analysisContextService = getServiceProvider().getService(AnalysisContextService.class);
                    SetupToolRequest.Builder setupRequest = SetupToolRequest.newBuilder()
                            .setContextId(analysisContextService.getContextId())
                            .setProjectRootPath(analysisContextService.getContextRoot())
                            .setIsDryRun(isDryRun);
                    if (toolType != null)
                        setupRequest.addTool(toolType);
                    if (isUpdate)
                        return toolService.updateToolsAsync(setupRequest.build());
                    else
                        return toolService.setupToolsAsync(setupRequest.build());
                })
                .thenAsync((aVoid) -> immediateNull())
                .toFuture();
    }

    /**
     * Returns true only when the controller reports a Success status for a connection test against
     * the active server of the tool's family; the caller blocks on both the lookup and the test.
     */
    @Override
    public boolean getConnectedServerFoundForType(LicensedToolsConfig.Type toolType) {
        ServerInfo serverInfoForTool = ServerInfo.getDefaultInstance();

        // Try to get same tool server saved into controller
        try {
            // Black Duck asks for a BlackDuckHub server; any other type, null included, accepts
            // either Coverity server type.
            if (toolType == LicensedToolsConfig.Type.Blackduck) {
                serverInfoForTool = getActiveServerOfTypes(ServerType.BlackDuckHub).get().getServerInfo();
            } else {
                serverInfoForTool = getActiveServerOfTypes(ServerType.CoverityOnPolaris, ServerType.CoverityConnect).get().getServerInfo();
            }
        } catch (InterruptedException | ExecutionException e) {
            // A failed lookup is only logged; serverInfoForTool keeps the default instance and is
            // still tested below.
            logger.error("Error getting the connected server associated with the given tool type: " + toolType, e);
        }

        TestServerConnectionResponse resultServerResponse = testServerConnection(serverInfoForTool);
        if (resultServerResponse.getStatus() == TestServerConnectionResponse.Status.Success) {
            return true;
        }

        return false;
    }

    // Ask the configuration service for the active server info
    @Override
    public ListenableFuture<GetActiveServerInfoResponse> getActiveServerOfTypes(ServerType... serverTypes) {
        // The filter lists the given server types in argument order; a call with no arguments
        // sends an empty type list.
        AnalysisContextService analysisContextService = getServiceProvider().getService(AnalysisContextService.class);
        GetActiveServerInfoRequest activeServerInfoRequest = GetActiveServerInfoRequest.newBuilder()
                .setProjectRootPath(analysisContextService.getContextRoot())
                .setContextId(analysisContextService.getContextId())
                .setFilter(ServerInfoFilter.newBuilder()
                        .addAllServerTypes(Arrays.asList(serverTypes)))
                .build();

        // The AtomicReference is just a holder the lambda can write to. It stays empty when there
        // is no configuration service, so the method then returns null.
        AtomicReference<ListenableFuture<GetActiveServerInfoResponse>> serverInfoResponse = new AtomicReference<>();
        getServiceProvider().getService(ControllerClientService.class).getConfigurationService()
                .ifPresent((configurationService -> serverInfoResponse.set(configurationService.getActiveServerInfoAsync(activeServerInfoRequest))));

        return serverInfoResponse.get();
    }

    /**
     * Publishes the outcome as an AuthenticationStateEvent without waiting, filtered by the event
     * filter derived from the server type.
     */
    private void handleAuthenticationResult(boolean isSuccessful, ServerType serverType, String serverURL) {
        AuthenticationStateEvent event = new AuthenticationStateEvent(
                new Authentication(serverType, serverURL, isSuccessful));
        getServiceProvider().getService(PluginEventService.class).notifyPluginEventListenersAsync(event, ConversionUtils.serverTypeToEventFilter(serverType));
    }

    /**
     * Runs a connection test for the current context and waits for the controller's answer on the
     * calling thread. The result is null when there is no configuration service, or when waiting
     * throws, in which case the error is logged.
     */
    @Override
    public TestServerConnectionResponse testServerConnection(ServerInfo serverInfo) {
        TestServerConnectionRequest testServerConnectionRequest = TestServerConnectionRequest.newBuilder()
                .setContextId(getServiceProvider().getService(AnalysisContextService.class).getContextId())
                .setServerInfo(serverInfo)
                .build();

        AtomicReference<TestServerConnectionResponse>  serverConnectionResponse = new AtomicReference<>();
        getServiceProvider().getService(ControllerClientService.class).getConfigurationService()
                .map(configurationService -> configurationService.getTestServerConnectionResponse(testServerConnectionRequest))
                .ifPresent(testServerConnectionResponse -> {
                    try {
                        serverConnectionResponse.set(testServerConnectionResponse.get());
                    } catch (InterruptedException | ExecutionException e) {
                        logger.error("Exception thrown while validating credentials: ", e);
                    }
                });

        return serverConnectionResponse.get();
    }

    /**
     * Builds the sign-in request, or returns null when UrlUtils reports failure for a non-empty
     * server URL. An empty or null URL is allowed and leaves the URL unset; otherwise the stored
     * URL is the string form produced in the callback. The password becomes the auth key bytes and
     * the key file path is set alongside it.
     */
    private AuthenticationRequest createAuthenticationRequest(String username, AuthenticationMethod authMethod, ServerType serverType, char[]password, String serverUrl, String keyFile) {
        ServerInfo.AuthInfo.Builder authInfoBuilder = ServerInfo.AuthInfo.newBuilder();
        ServerInfo.Builder serverInfoBuilder = ServerInfo.newBuilder();
        AuthenticationRequest.Builder authRequestBuilder = AuthenticationRequest.newBuilder();

        if (StringUtils.isNotEmpty(serverUrl)) {
            final boolean success = UrlUtils.createUrlAndRun(serverUrl, u -> serverInfoBuilder.setUrl( u.toString() ));
            if (!success)
                return null;
        }

        // The char array passes through a String to get UTF-8 bytes; for example the four
        // characters of "pass" become four bytes.
        byte[] pwBytes = new String(password).getBytes(StandardCharsets.UTF_8);
        authInfoBuilder.setUserName(username).setMethod(authMethod).setKey(ByteString.copyFrom(pwBytes)).setKeyFile(keyFile);
        serverInfoBuilder.setType(serverType).setAuthInfo(authInfoBuilder);

        AnalysisContextService analysisContextService = getServiceProvider().getService(AnalysisContextService.class);
        authRequestBuilder.setContextId(analysisContextService.getContextId()).setServerInfo(serverInfoBuilder).build();
        return authRequestBuilder.build();
    }

    /**
     * Waits on the calling background thread, then posts the alert.
     */
    private void addBeginningInstallMessage(String toolName) throws InterruptedException {
        // The sleep runs inside the background step of setUpToolAsync and holds back that step's
        // setup request by AUTH_SUCCESS_SLEEP_SECONDS. An interruption propagates as
        // InterruptedException and no alert is posted.
        TimeUnit.SECONDS.sleep(AUTH_SUCCESS_SLEEP_SECONDS);
        getServiceProvider().getService(NotificationsCoordinator.class).addOrUpdateAlert(
                NotificationMessageUtils.newBeginningInstallationMessage(getServiceProvider(), toolName));
    }
}
