/*
 * Checks WorkingDirectoryPathValidatorImpl.isValidPath against a temporary folder with a fake
 * ControllerExtractionService. The fake either reports an extraction error or writes a shell
 * script that exits with a chosen code. Failing to create the probe folder or to extract into it
 * gives the "cannot write" result, and a non-zero exit from the extracted binary gives "cannot
 * execute". Both tests also check that the "testWorkingDirectory" probe folder is gone afterwards,
 * whatever the outcome.
 */
package com.solnotix.core.utils.validators;

import com.solnotix.core.controller.ControllerExtractionService;
import com.solnotix.core.models.Result;
import com.solnotix.core.utils.Messages;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/** The working-directory probes (folder, extraction, --version run): the first failure decides, and the probe folder goes. */
class WorkingDirectoryPathValidatorImplTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the existence
     * checks see only what this run left.
     */
    @TempDir
    Path dir;

    @Test
    void aFolderThatCannotBeCreatedOrExtractedIntoCannotBeWritten() {
        // The parent "missing" doesn't exist, and even a successful extraction doesn't rescue the
        // path, so creating the probe folder is what fails.
        WorkingDirectoryValidationInfo missingParent = validator(null, 0).isValidPath(dir.resolve("missing").toString());
        // The folder exists here, so the failure comes only from the extraction result carrying an
        // error.
        WorkingDirectoryValidationInfo noExtraction = validator("disk full", 0).isValidPath(dir.toString());
        for (WorkingDirectoryValidationInfo info : new WorkingDirectoryValidationInfo[] {missingParent, noExtraction}) {
            assertFalse(info.getIsValid());
            assertEquals(Messages.getMessage("WorkingDirectoryInvalidCannotWrite"), info.getMessage());
            assertEquals(Messages.getMessage("WorkingDirectoryWriteErrorText"), info.getNotificationText());
        }
        // The probe folder must be removed even when validation failed part way.
        assertFalse(Files.exists(dir.resolve("testWorkingDirectory")));
    }

    @Test
    void theControllerVersionRunDecidesTheRest() {
        // Exit code 3 makes the controller run fail after a successful extraction, which is
        // reported as "cannot execute" rather than "cannot write".
        WorkingDirectoryValidationInfo failing = validator(null, 3).isValidPath(dir.toString());
        assertFalse(failing.getIsValid());
        assertEquals(Messages.getMessage("WorkingDirectoryInvalidCannotExecute"), failing.getMessage());
        assertEquals(Messages.getMessage("WorkingDirectoryExecuteErrorText"), failing.getNotificationText());
        WorkingDirectoryValidationInfo running = validator(null, 0).isValidPath(dir.toString());
        assertTrue(running.getIsValid());
        assertEquals(Messages.getMessage("WorkingDirectoryValid"), running.getMessage());
        // A valid folder carries an empty notification text, not null.
        assertEquals("", running.getNotificationText());
        assertFalse(Files.exists(dir.resolve("testWorkingDirectory")));
    }

    /**
     * Returns a validator whose only registered service is the fake extraction; a null
     * extractionError makes extraction succeed.
     */
    private static WorkingDirectoryPathValidatorImpl validator(String extractionError, int versionExitCode) {
        ControllerExtractionService extraction = new ControllerExtractionService() {
            @Override
            public Result<File> detectAndExtractController() {
                // Throws so that any call to automatic detection fails the test; the validator
                // must extract into the path it is given.
                throw new UnsupportedOperationException();
            }

            @Override
            public Result<File> extractController(Path controllerRootPath) {
                if (extractionError != null) {
                    return new Result<>(extractionError);
                }
                try {
                    // The binary goes at root/jar version/binary path, e.g.
                    // dir/testWorkingDirectory/1.0.0/linux/controller if the probe folder is the
                    // root passed in.
                    Path exe = controllerRootPath.resolve(getJarVersion()).resolve(getControllerBinaryPath());
                    Files.createDirectories(exe.getParent());
                    // The script ignores its arguments and exits with the given code, so a version
                    // run's outcome depends on versionExitCode alone.
                    Files.writeString(exe, "#!/bin/sh\nexit " + versionExitCode + "\n");
                    // The script can only be run if the execute bit was set, so the test stops
                    // here if it wasn't.
                    assertTrue(exe.toFile().setExecutable(true));
                    return new Result<>(exe.toFile());
                } catch (IOException e) {
                    // extractController can't throw a checked exception, so an I/O failure
                    // surfaces as unchecked and fails the test.
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public String getJarVersion() {
                return "1.0.0";
            }

            @Override
            public String getControllerBinaryPath() {
                return "linux/controller";
            }
        };
        return new WorkingDirectoryPathValidatorImpl(registry(Map.of(ControllerExtractionService.class, extraction)));
    }
}
