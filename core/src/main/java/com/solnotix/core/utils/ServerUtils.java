/*
 * Looks up the stored configuration for a server type, and chooses the display name for a server.
 */
package com.solnotix.core.utils;

import com.solnotix.controller.ServerConfig;
import com.solnotix.controller.ServerInfo;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.Servers;

public class ServerUtils {
    public static ServerConfig getServerInfo(Servers configuredServers, ServerType server) {
        return switch (server) {
            // Unknown types return an empty default config instead of null, so callers can read
            // its fields without a null check.
            case UnknownServerType, UNRECOGNIZED -> ServerConfig.newBuilder().build();
            case CoverityConnect -> configuredServers.getCoverityConnect();
            case CoverityOnPolaris -> configuredServers.getCoverityOnPolaris();
            case BlackDuckHub -> configuredServers.getBlackDuck();
            case Polaris -> configuredServers.getPolaris();
            case SoftwareRiskManager -> configuredServers.getSrm();
            default -> ServerConfig.newBuilder().build();
        };
    }

    public static String getShortName(ServerInfo serverInfo) {
        // isBlank treats a whitespace-only short name as missing and falls back to the
        // human-readable name.
        return serverInfo.getShortName().isBlank() ? serverInfo.getHumanReadableServerName() : serverInfo.getShortName();
    }
}
