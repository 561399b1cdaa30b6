package com.solnotix.core.services.providers;

import com.solnotix.controller.services.analysis.BuildToolConfiguration;
import com.solnotix.core.models.resources.Project;

/**
 * A provider interface for build tools that provides build tool configuration.
 */
public interface BuildToolProvider {

    /**
     * Get information about the build tool for a particular project
     * @return the configuration info about the {@link Project}
     */
    BuildToolConfiguration.ProjectConfiguration getProjectConfiguration(Project project);

}
