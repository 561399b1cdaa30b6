/*
 * Contract for server authentication, server connection checks and installing, setting up or
 * updating licensed tools. Most operations return ListenableFuture results, so callers chain on
 * completion rather than block. Two calls are synchronous: the connected-server check for a tool
 * type and the server connection test.
 */
package com.solnotix.core.services;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerInfo;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.AuthenticationMethodResponse;
import com.solnotix.controller.services.config.GetActiveServerInfoResponse;
import com.solnotix.controller.services.config.TestServerConnectionResponse;
import com.google.common.util.concurrent.ListenableFuture;

public interface AuthenticationService {
    /**
     * Resolves the authentication method for a server address, locale and tool type.
     */
    ListenableFuture<AuthenticationMethodResponse> determineAuthTypeAsync(
        final String serverUrl,
        final String locale,
        final LicensedToolsConfig.Type toolType
    );

    /**
     * The token is passed as a char array alongside the username and client id.
     */
    ListenableFuture<String> authenticateAsync(String serverUrl, AuthenticationMethod authenticationType, ServerType serverType, char[] authenticationToken, String username, String clientId);

    ListenableFuture<Void> setUpToolAsync(LicensedToolsConfig.Type toolType, boolean installAndStart, boolean useSystemNetworkSettings);

    /**
     * Accepts any number of server types to search for among active servers.
     */
    ListenableFuture<GetActiveServerInfoResponse> getActiveServerOfTypes(ServerType... typesToFind);

    boolean getConnectedServerFoundForType(final LicensedToolsConfig.Type type);

    /**
     * Synchronous; returns the connection test response directly.
     */
    TestServerConnectionResponse testServerConnection(ServerInfo serverInfo);

    ListenableFuture<Void> installToolAsync(final LicensedToolsConfig.Type type);

    ListenableFuture<Void> updateToolAsync(final LicensedToolsConfig.Type type);
}
