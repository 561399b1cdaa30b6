package com.solnotix.core.controller.internal;

import com.solnotix.core.utils.EnvironmentUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/** Where the controller lives and where its startup file goes: the settings first, then the defaults. */
class ControllerPathServiceImplTest {

    private final ControllerPathServiceImpl paths = new ControllerPathServiceImpl(registry(Map.of()));

    @AfterEach
    void clearSettings() {
        System.clearProperty(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_HOME.getId());
        System.clearProperty(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_OUTPUT_FILE.getId());
    }

    @Test
    void homeIsTheSettingElseUnderTheWorkingDirectory() {
        assertEquals(Paths.get(EnvironmentUtils.getWorkingDirectory(), "controller"), paths.getControllerHome());
        System.setProperty(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_HOME.getId(), "/opt/controller");
        assertEquals(Paths.get("/opt/controller", "bin"), paths.getControllerBinaryRootPath());
        assertEquals(Paths.get("/opt/controller", "config", "startup-2.5.1.json").toString(), paths.getDefaultOutputConfigFilePath("2.5.1"));
    }

    @Test
    void startupFileIsTheGivenFileElseANewTempFilePerStart() throws IOException {
        File first = paths.getStartupOutputConfigFile("2.5.1.1234");
        File second = paths.getStartupOutputConfigFile("2.5.1.1234");
        try {
            assertTrue(first.getName().startsWith("startup-2.5.1") && first.getName().endsWith(".json") && first.exists());
            assertNotEquals(first, second);
        } finally {
            assertTrue(first.delete() && second.delete());
        }
        System.setProperty(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_OUTPUT_FILE.getId(), "/tmp/given/startup.json");
        assertEquals(new File("/tmp/given/startup.json"), paths.getStartupOutputConfigFile("2.5.1"));
    }

    @Test
    void versionKeepsItsFirstThreeFields() {
        assertEquals("2.5.1", paths.getMajorMinorVersion("2.5.1.1234"));
        assertEquals("", paths.getMajorMinorVersion("2.5"));
    }
}
