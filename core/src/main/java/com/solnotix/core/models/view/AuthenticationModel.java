/*
 * Holds the values an authentication form collects: user name, server URL, password characters,
 * tool type, default-URL flag, stored-password flag and an optional auth key file. Every
 * constructor chains into the four-argument one, so fields it does not receive start as empty
 * strings, the Unknown tool type and an empty char array. The setters store their argument as
 * given, except setServerUrl, which cleans its input first. The model holds no logic that ties the
 * fields together; callers read and set them one by one.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.LicensedToolsConfig;

public class AuthenticationModel implements Model {
    private String userName;
    private String serverUrl;

    /**
     * A char array, whose contents can be overwritten in place, unlike a String; the getter
     * returns the stored reference itself, so edits through it reach this model.
     */
    private char[] password;
    private LicensedToolsConfig.Type toolType;
    /**
     * Starts true and changes only through setUsingDefaultUrl.
     */
    private boolean isUsingDefaultUrl = true;

    private boolean passwordStored = false;

    /**
     * No constructor sets this, so it starts null and isAuthKeyAvailable reports false until
     * setAuthKeyFile gets a non-empty value.
     */
    private String authKeyFile;
    private boolean useAuthKeyFile;


    public AuthenticationModel() {
        this("", "", LicensedToolsConfig.Type.Unknown, new char[0]);
    }
    public AuthenticationModel(char[] password) {
        this("", "", LicensedToolsConfig.Type.Unknown, password);
    }

    public AuthenticationModel(LicensedToolsConfig.Type type) {
        this("", "", type, new char[0]);
    }

    public AuthenticationModel(String userName, String serverUrl) {
        this(userName, serverUrl, LicensedToolsConfig.Type.Unknown, new char[0]);
    }
    public AuthenticationModel(String userName, String serverUrl, LicensedToolsConfig.Type toolType) {
        this(userName, serverUrl, toolType, new char[0]);
    }

    public AuthenticationModel(String userName, String serverUrl, LicensedToolsConfig.Type toolType, char[] password) {
        this.userName = userName;
        this.serverUrl = serverUrl;
        this.toolType = toolType;
        this.password = password;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        // A couple of sanity checks to remove mistakenly entered spaces and a trailing slash
        if (serverUrl != null) {
            // Trims surrounding whitespace and then drops at most one trailing slash, so "
            // srv/api// " is stored as "srv/api/"; a null URL skips both steps and is stored as
            // null.
            serverUrl = serverUrl.trim();
            if (serverUrl.endsWith("/")) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }
        }


        this.serverUrl = serverUrl;
    }

    public LicensedToolsConfig.Type getToolType() {
        return toolType;
    }

    public boolean isUsingDefaultUrl() {
        return isUsingDefaultUrl;
    }

    public void setUsingDefaultUrl(boolean usingDefaultUrl) {
        isUsingDefaultUrl = usingDefaultUrl;
    }

    public boolean isPasswordStored() {
        return passwordStored;
    }

    public void setPasswordStored(boolean passwordStored) {
        this.passwordStored = passwordStored;
    }

    public String getAuthKeyFile() {
        return authKeyFile;
    }

    public void setAuthKeyFile(String authKeyFile) {
        this.authKeyFile = authKeyFile;
    }

    /**
     * True only for a non-null, non-empty value; it does not check that the file exists and does
     * not look at the useAuthKeyFile flag.
     */
    public boolean isAuthKeyAvailable() {
        if ((authKeyFile == null) || authKeyFile.isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean isUseAuthKeyFile() {
        return useAuthKeyFile;
    }

    public void setUseAuthKeyFile(boolean useAuthKeyFile) {
        this.useAuthKeyFile = useAuthKeyFile;
    }
}
