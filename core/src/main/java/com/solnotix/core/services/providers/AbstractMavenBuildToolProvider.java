/*
 * Resolves a Maven dependency-manager configuration for a project. Subclasses decide whether the
 * project uses Maven and supply the Maven home as a string, and this class checks for an
 * executable in that home's bin directory. isMavenProject is consulted first, and getMavenHome is
 * called only when it returns true. The result names the executable's absolute path only on full
 * success; every other outcome is null.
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * An abstract build tool provider for maven projects.
 */
public abstract class AbstractMavenBuildToolProvider extends ProviderBase 
        implements BuildToolProvider {

    public AbstractMavenBuildToolProvider(@NotNull ServiceProvider serviceProvider) {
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
        if (isMavenProject(project)){
            logger.info("Project '" + project.getPath() + "' is a Maven project");
            // The home comes from the subclass without reference to the project. Null and empty
            // strings both fail the check below and give a null result with no warning.
            String mavenHome = getMavenHome();
            if (StringUtils.isNotEmpty(mavenHome)) {
                logger.info("Maven home is found at: " + mavenHome);
                // For example, home /usr/share/maven gives the directory /usr/share/maven/bin,
                // holding the file name from ArchUtils.addCmd("mvn").
                File mvnExecutable = new File(mavenHome + File.separator + "bin", 
                        ArchUtils.addCmd("mvn"));
                // Existence alone is not enough. The file must also be executable, or a warning is
                // logged.
                if (mvnExecutable.exists() && mvnExecutable.canExecute()) {
                    return BuildToolConfiguration.ProjectConfiguration.newBuilder()
                            .setDependencyManager(DependencyManager.newBuilder()
                                    .setType(DependencyManager.Type.Maven)
                                    .setToolPath(mvnExecutable.getAbsolutePath()).build())
                            .build();
                } else {
                    logger.warn("Maven executable '" + mvnExecutable.getAbsolutePath() 
                            + "' doesn't exist or doesn't have execute permission");
                }
            }
        } else {
            logger.info("Project '" + project.getPath() + "' is not a Maven project");
        }
        // Reached when the project is not a Maven project, the home is empty, or the executable
        // check failed.
        return null;
    }

    /**
     * Gets Maven's home directory
     * @return home directory
     */
    protected abstract String getMavenHome();

    /**
     * Determines if this is a maven project
     * @param project the {@link Project} in question
     * @return true if it is a maven project
     */
    protected abstract boolean isMavenProject(Project project);

    /** this class's logger */
    private static final CSLogger logger =
            Logger.getLogger(AbstractMavenBuildToolProvider.class.getName());

}
