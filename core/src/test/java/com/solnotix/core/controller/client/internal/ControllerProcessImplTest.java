/*
 * Starts ControllerProcessImpl against a temporary folder, which system properties name as both
 * the controller home and the startup-file location. Services come from a registry of the core's
 * file, system and controller-path factories plus an all-empty FeatureService fake. One test
 * checks the refusals before any launch. The other launches a shell script that writes the startup
 * file in two steps, checks that start returns only once the file is fresh and parses, and then
 * checks that monitorController ends with the file gone and the script's output kept.
 */
package com.solnotix.core.controller.client.internal;

import com.solnotix.core.controller.ControllerGrpcClient;
import com.solnotix.core.controller.client.ControllerProcess;
import com.solnotix.core.controller.factory.ControllerPathServiceFactory;
import com.solnotix.core.services.feature.FeatureService;
import com.solnotix.core.services.impl.AbstractServiceProvider;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.wrapper.factory.FilesWrapperFactory;
import com.solnotix.core.wrapper.factory.SystemWrapperFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/** The controller start: its file checks and its wait for a fresh, complete startup file (the 5-minute timeout is not tested). */
class ControllerProcessImplTest {

    /**
     * JUnit gives each test a new empty folder, so one test's startup and controller files never
     * meet the other's.
     */
    @TempDir
    Path dir;
    /**
     * Only FeatureService is given directly; any other service the process asks for has to come
     * from one of the three factories.
     */
    private final AbstractServiceProvider services = registry(Map.of(FeatureService.class, fake(FeatureService.class, Map.of())),
        new FilesWrapperFactory(), new SystemWrapperFactory(), new ControllerPathServiceFactory());

    @BeforeEach
    void useTheTestFolder() {
        // Set before each test because the folder differs per test; this path must be the one the
        // script writes to.
        System.setProperty(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_HOME.getId(), dir.toString());
        System.setProperty(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_OUTPUT_FILE.getId(), dir.resolve("startup.json").toString());
    }

    @AfterEach
    void clearSettings() {
        // Cleared so that later tests in the same JVM don't see this test's folder.
        System.clearProperty(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_HOME.getId());
        System.clearProperty(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_OUTPUT_FILE.getId());
    }

    @Test
    void refusesAMissingOrNonExecutableController() throws Exception {
        // A null file and a path that does not exist are both refused as missing.
        assertThrows(FileNotFoundException.class, () -> new ControllerProcessImpl(services, null, "1.0.0").start());
        assertThrows(FileNotFoundException.class, () -> new ControllerProcessImpl(services, dir.resolve("none").toFile(), "1.0.0").start());
        // Created empty without the execute bit, so the file exists but is refused as not
        // executable.
        File notExecutable = Files.createFile(dir.resolve("controller")).toFile();
        assertThrows(AccessDeniedException.class, () -> new ControllerProcessImpl(services, notExecutable, "1.0.0").start());
    }

    @Test
    void startWaitsForAFreshCompleteStartupFileAndTheExitClearsIt() throws Exception {
        Path startup = dir.resolve("startup.json");
        Files.writeString(startup, config("127.0.0.1:1"));
        // A readable startup file with address :1 is left dated an hour back. start must not
        // accept it, which the :2 address read back later proves.
        Files.setLastModifiedTime(startup, FileTime.from(Instant.now().minus(1, ChronoUnit.HOURS)));
        Path exe = dir.resolve("controller");
        // The script needs /bin/sh and writes to its second argument, which must be the startup
        // file for the checks to hold. After half a second it writes a lone '{' that cannot be
        // parsed, after another half second it writes the full :2 config, and then it prints a
        // line on standard output.
        Files.writeString(exe, "#!/bin/sh\nsleep 0.5\nprintf '{' > \"$2\"\nsleep 0.5\nprintf '%s' '" + config("127.0.0.1:2") + "' > \"$2\"\necho listening\n");
        assertTrue(exe.toFile().setExecutable(true));

        ControllerProcessImpl process = new ControllerProcessImpl(services, exe.toFile(), "1.0.0");
        // Returns only after the script's second write, since both the stale file and the partial
        // one are passed over.
        process.start();
        assertEquals(startup.toFile(), process.getOutputConfigFile());
        assertEquals("127.0.0.1:2", ControllerGrpcClient.readConfig(startup.toFile()).getConnectionConfigurations(0).getAddress());

        // Has to return only once the script has exited, as the isRunning check right after it
        // requires.
        process.monitorController();
        assertFalse(process.isRunning());
        assertNull(process.getOutputConfigFile());
        assertFalse(Files.exists(startup));
        // The script's echoed line must be kept in the last-output file inside the home folder.
        assertTrue(Files.readString(dir.resolve(ControllerProcess.LAST_CONTROLLER_OUTPUT_FILE_NAME)).contains("listening"));
    }

    /**
     * Minimal startup JSON: one grpc connection at the given address.
     */
    private static String config(String address) {
        return "{\"connectionConfigurations\":[{\"applicationProtocol\":\"grpc\",\"address\":\"" + address + "\"}]}";
    }
}
