/*
 * Builds one build-tool configuration per project by asking every registered build tool provider
 * what it knows about that project. For each project, a fresh builder is stamped with the project
 * path and each provider's non-null answer is appended to it. The built result is kept only when
 * at least one provider contributed. Providers are looked up from the shared service provider
 * inside the loop, so the lookup runs once per project.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.analysis.BuildToolConfiguration;
import com.solnotix.core.models.resources.Project;
import com.solnotix.core.services.BuildToolConfigurationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.providers.BuildToolProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link BuildToolConfigurationService}.
 */
public class BuildToolConfigurationServiceImpl extends ProviderBase implements BuildToolConfigurationService {

    public BuildToolConfigurationServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /**
     * Aggregate build/scan configuration data from all build tool providers.
     */
    @Override
    public List<BuildToolConfiguration>
    getBuildToolConfigurations(ImmutableSet<Project> projects) {
        List<BuildToolConfiguration> buildToolConfigurations = new ArrayList<>();

        for (Project project : projects) {
            BuildToolConfiguration.Builder buildToolConfigurationBuilder =
                    BuildToolConfiguration.newBuilder();
            buildToolConfigurationBuilder.setProjectLocation(project.getPath());

            ImmutableList<BuildToolProvider> providers
                    = getServiceProvider().getProviders(BuildToolProvider.class);

            for (BuildToolProvider provider : providers) {
                BuildToolConfiguration.ProjectConfiguration projectConfiguration =
                        provider.getProjectConfiguration(project);

                // A null answer means the provider has nothing for this project, so it is skipped
                // rather than added.
                if (projectConfiguration != null) {
                    buildToolConfigurationBuilder.addProjectConfigurations(projectConfiguration);
                }
            }

            BuildToolConfiguration buildToolConfiguration = buildToolConfigurationBuilder.build();
            // Projects that no provider recognised are dropped: with three projects and only one
            // matched, the list has one entry, and an empty project set gives an empty list.
            if (buildToolConfiguration.getProjectConfigurationsCount() > 0) {
                buildToolConfigurations.add(buildToolConfiguration);
            }
        }

        return buildToolConfigurations;
    }
}
