package com.solnotix.core.utils.validators;

import com.solnotix.core.controller.ControllerExtractionService;
import com.solnotix.core.models.Result;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Runs probes in order: create a test directory, extract the controller, run it with --version.
 * The first failure decides the result.
 */
public class WorkingDirectoryPathValidatorImpl extends ProviderBase implements WorkingDirectoryPathValidator {

    private static final CSLogger logger =
            Logger.getLogger(WorkingDirectoryPathValidatorImpl.class.getName());

    public WorkingDirectoryPathValidatorImpl(ServiceProvider provider) {
        super(provider);
    }

    @Override
    public WorkingDirectoryValidationInfo isValidPath(String workingDirectoryPath) {

        // Create a working directory to use for testing at the specified location
        if (!createWorkingDirectory(workingDirectoryPath)) {
            logger.warn("Could not create working directory at the specified path: " + workingDirectoryPath);
            return new WorkingDirectoryValidationInfo(
                false,
                Messages.getMessage("WorkingDirectoryInvalidCannotWrite"),
                Messages.getMessage("WorkingDirectoryWriteErrorText")
            );
        }

        // The finally block removes the test directory on every exit after it was created,
        // including exceptions.
        try {
            // Attempt to extract the controller
            if (!testControllerExtraction(workingDirectoryPath)) {
                logger.warn("Could not extract controller to the specified path: " + workingDirectoryPath);
                return new WorkingDirectoryValidationInfo(
                    false,
                    Messages.getMessage("WorkingDirectoryInvalidCannotWrite"),
                    Messages.getMessage("WorkingDirectoryWriteErrorText")
                );
            }

            // Attempt to run the controller binary
            if (!testControllerVersion(workingDirectoryPath)) {
                logger.warn("Could not execute controller binary at: " + workingDirectoryPath);
                return new WorkingDirectoryValidationInfo(
                    false,
                    Messages.getMessage("WorkingDirectoryInvalidCannotExecute"),
                    Messages.getMessage("WorkingDirectoryExecuteErrorText")
                );
            }

            logger.info("Specified path is a valid location for Code Sight's working directory: " +
                workingDirectoryPath);

            // Success carries an empty notification text.
            return new WorkingDirectoryValidationInfo(true, Messages.getMessage("WorkingDirectoryValid"), "");
        } finally {
            cleanWorkingDirectory(workingDirectoryPath);
        }
    }

    /**
     * A helper method intended to test that we have appropriate privileges for the given location.
     *
     * @param path Possible location for the SolnoTix working directory
     * @return true if directory is created
     */
    private boolean createWorkingDirectory(String path) {
        try {
            File file = new File(Paths.get(path, "testWorkingDirectory").toString());
            // mkdir does not create missing parents, so the given path must already exist.
            return file.mkdir();
        } catch (Exception e) {
            logger.warn("Exception thrown while attempting to create working directory at the specified path: "+
                path, e);
        }

        return false;
    }

    /**
     * See if we can extract the controller.
     *
     * @param path The path for the controller extractor to check.
     * @return False if the controller failed to be extracted for some reason.
     */
    private boolean testControllerExtraction(String path) {
        try {
            // Must match the directory that buildControllerExecutablePath resolves.
            Path controllerHome = Paths.get(path, "testWorkingDirectory", "controller");
            ControllerExtractionService controllerExtractionService =
                getServiceProvider().getService(ControllerExtractionService.class);
            Result<File> extractionResult = controllerExtractionService.extractController(controllerHome);
            // Any exception while extracting counts as a failure.
            return !extractionResult.hasError();
        }
        catch (Exception e) {
            logger.warn("Exception thrown while attempting to extract controller to the specified path: "+path, e);
        }

        return false;
    }

    /**
     * A helper method intended to test that we can run the controller binary.
     *
     * @param path The location where we want to see if we can run the controller.
     * @return true if the binary can be successfully invoked, false if something should prevent running
     */
    private boolean testControllerVersion(String path) {
        try {
            // Resolves to <path>/testWorkingDirectory/controller/<jarVersion>/<binary path>.
            File controllerExe = new File(buildControllerExecutablePath(path));

            ImmutableList.Builder<String> commandBuilder = new ImmutableList.Builder<String>()
                .add(controllerExe.toString())
                .add("--version");

            ProcessBuilder processBuilder = new ProcessBuilder(commandBuilder.build());

            // Run from the controller's own directory
            File controllerDir = controllerExe.getParentFile();
            // If there is no usable parent directory, the process inherits the JVM's working
            // directory.
            if (controllerDir != null && controllerDir.isDirectory()) {
                processBuilder.directory(controllerDir);
            }

            Process proc = processBuilder.start();

            // Blocks until the process exits, with no timeout. Only exit code 0 counts as success.
            int retval = proc.waitFor();

            if (retval == 0) {
                return true;
            }
        } catch (Exception e) {
            logger.warn("Exception thrown while attempting to execute controller binary at the specified path: "+path, e);
        }
        return false;
    }

    private void cleanWorkingDirectory(String path) {
        try {
            File dir = new File(Paths.get(path, "testWorkingDirectory").toString());
            // Deletes recursively. A failure is only logged and does not change the result already
            // returned.
            FileUtils.deleteDirectory(dir);
        } catch (Exception e) {
            logger.error("Could not clean the test working directory at the specified path: " + path, e);
        }
    }

    /**
     * The layout must match the controller home used by testControllerExtraction.
     */
    private String buildControllerExecutablePath(String path) {
        String testDir = Paths.get(path, "testWorkingDirectory", "controller").toString();
        ControllerExtractionService controllerExtractionService =
            getServiceProvider().getService(ControllerExtractionService.class);
        String jarVersion = controllerExtractionService.getJarVersion();
        Path fullPath = Paths.get(testDir, jarVersion, controllerExtractionService.getControllerBinaryPath());

        return fullPath.toString();
    }
}
