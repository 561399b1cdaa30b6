/*
 * Records one server's type, URL and whether signing in succeeded. Instances compare by value, so
 * two checks with the same outcome are equal and hash alike.
 */
package com.solnotix.core.models.entitlement;

import com.solnotix.controller.ServerType;

import java.util.Objects;

/**
 * Value object for the connection state to one server; all fields are final and set only in the
 * constructor.
 */
public class Authentication {
    private final ServerType serverType;
    private final String serverURL;
    private final boolean successful;

    public Authentication(ServerType serverType, String serverURL, boolean successful) {
        this.serverType = serverType;
        this.serverURL = serverURL;
        this.successful = successful;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public String getServerURL() {
        return serverURL;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Authentication that = (Authentication) o;
        // Requires an exact class match plus all three fields. The URL goes through
        // Objects.equals, so two null URLs count as equal, and hashCode uses the same three fields
        // to stay consistent.
        return successful == that.successful && serverType == that.serverType && Objects.equals(serverURL, that.serverURL);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverType, serverURL, successful);
    }
}
