/*
 * Resolves a Gradle dependency-manager configuration for a project. Subclasses decide whether the
 * project uses Gradle and where Gradle is installed, and this class checks for an executable under
 * that home's bin directory. getProjectConfiguration calls isGradleProject first and asks for the
 * home only when it returns true. A configuration naming the executable's absolute path is
 * returned only on full success; every other path returns null.
 */
package com.solnotix.core.services.providers;

import com.solnotix.controller.services.analysis.BuildToolConfiguration;
import com.solnotix.controller.services.analysis.DependencyManager;
import com.solnotix.core.models.resources.Project;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.utils.ArchUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * An abstract build tool provider for gradle projects.
 */
public abstract class AbstractGradleBuildToolProvider extends ProviderBase  
        implements BuildToolProvider {

    public AbstractGradleBuildToolProvider(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /*
     * @see
     * com.solnotix.core.services.providers.BuildToolProvider#getProjectConfiguration(
     * com.solnotix.core.models.resources.Project)
     */
    @Override
    public BuildToolConfiguration.ProjectConfiguration getProjectConfiguration(Project project) {
        logger.info("Getting project configuration for: " + project.getPath());
        if (isGradleProject(project)){
            logger.info("Project '" + project.getPath() + "' is a Gradle project");
            // A null home ends the lookup with a null result and no warning, unlike a missing
            // executable.
            File gradleHome = getGradleHome(project);
            if (gradleHome != null) {
                logger.info("Gradle home is found at: " + gradleHome.getAbsolutePath());
                // The bin directory is built by appending the separator and "bin" to the home
                // path. For example, home /opt/gradle gives /opt/gradle/bin, holding the file name
                // from ArchUtils.addBat("gradle").
                File gradleExecutable = new File(gradleHome + File.separator +
                        "bin", ArchUtils.addBat("gradle"));
                // Both existence and execute permission are required. A file present without
                // execute permission is rejected with a warning.
                if (gradleExecutable.exists() && gradleExecutable.canExecute()) {
                    return BuildToolConfiguration.ProjectConfiguration.newBuilder()
                            .setDependencyManager(DependencyManager.newBuilder()
                                    .setType(DependencyManager.Type.Gradle)
                                    .setToolPath(gradleExecutable.getAbsolutePath()).build())
                            .build();
                } else {
                    logger.warn("Gradle executable '" + gradleExecutable.getAbsolutePath()
                            + "' doesn't exist or doesn't have execute permission");
                }
            }
        } else {
            logger.info("Project '" + project.getPath() + "' is not a Gradle project");
        }
        // Reached when the project is not a Gradle project, the home is null, or the executable
        // check failed.
        return null;
    }

    /**
     * Gets Gradle's home directory.
     * 
     * @param project the Gradle {@link Project}
     * @return home directory
     */
    protected abstract File getGradleHome(Project project);

    /**
     * Determines if this is a Gradle project.
     * 
     * @param project the {@link Project} in question
     * @return true if it is a Gradle project, false otherwise
     */
    protected abstract boolean isGradleProject(Project project);

    /** this class's logger */
    private static final CSLogger logger =
            Logger.getLogger(AbstractGradleBuildToolProvider.class.getName());

}
