/*
 * Contract for creating, locating and saving the plugin configuration file and for reading and
 * setting its working directory.
 */
package com.solnotix.core.services;

public interface PluginConfigurationService {
    boolean createPluginConfigurationFile();

    void savePluginConfigurationFile();

    void setWorkingDirectory(String workingDirectory);

    String getWorkingDirectory();

    String getWorkingDirectoryDesktopPath();

    boolean pluginConfigurationFileExists();
}
