package com.solnotix.core.services.startup;

/**
 * This APIs provides methods related to the working directory, which is used for configurations, installations, etc. It
 * provides functionality for determining the directory based on environment variables, migrating an existing directory
 * to a new location, and prompting the user to select a new directory.
 */
public interface WorkingDirectoryService {

    /**
     * Migrates the working directory to a new location and updates the working directory property to the new location
     * in external settings
     */
    boolean migrateWorkingDirectory();

    /**
     * Prompt the user to select a new Controller configuration directory.
     *
     * @param controllerConfigurationDir    the directory of the configuration file
     * @param errorMessage                  the error displayed to the user
     * @param attemptControllerStartupAgain a callback method that will run after the user selects a directory, contains
     *                                      code to attempt a restart of a Controller
     */
    boolean promptForNewWorkingDirectory(String controllerConfigurationDir, String errorMessage,
            Runnable attemptControllerStartupAgain);
}
