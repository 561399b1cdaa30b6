package com.solnotix.core.services;

import com.solnotix.controller.services.analysis.BuildToolConfiguration;
import com.solnotix.core.models.resources.Project;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * The selection is an immutable set, so it cannot change while the configurations are gathered.
 */
public interface BuildToolConfigurationService {
    /**
     * Get the build tool configurations of the selected projects
     *
     * @param selectedProjects the selected projects
     * @return list of build configuration
     */
    List<BuildToolConfiguration> getBuildToolConfigurations(ImmutableSet<Project> selectedProjects);
}
