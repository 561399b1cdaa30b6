/*
 * Starts a core with every service left at its default and checks three results of startup. The
 * startup service must report finished. The controller binary must be executable under the working
 * directory's controller/bin/1.0.0/linux/amd64 path. The connected control service must echo a
 * message back unchanged.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.services.control.EchoRequest;
import com.solnotix.core.controller.ControlService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The caller's initialize() extracts the controller, starts it, connects and finishes startup.
 */
class StartupJobTest {

    @Test
    void initializeStartsTheExtractedControllerAndFinishesStartup() throws Exception {
        // Try-with-resources closes the core after the checks, including when an assertion fails.
        try (StartedCore core = StartedCore.start(services -> { })) {
            assertTrue(core.get(StartupService.class).isStartupFinished());
            assertTrue(Files.isExecutable(Paths.get(EnvironmentUtils.getWorkingDirectory(),
                "controller", "bin", "1.0.0", "linux", "amd64", "controller")));
            // orElseThrow fails the test outright when the client holds no control service.
            ControlService control = core.get(ControllerClientService.class).getControlService().orElseThrow();
            assertEquals("ping", control.echo(EchoRequest.newBuilder().setMessage("ping").build()).getMessage());
        }
    }
}
