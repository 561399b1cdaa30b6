/*
 * Runs two cores one after the other on the same working directory to follow the telemetry choice
 * across a restart. Deleting user-config.json and telemetry.log first leaves the choice unset. The
 * first core therefore shows the unset popup, its preference page starts disabled, and turning the
 * toggle on is awaited in the stored configuration. The second core finds the stored choice: its
 * page starts enabled, no unset popup appears, and a Startup entry tagged IDE=example is written
 * to telemetry.log.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.models.view.TelemetryPreferenceView;
import com.solnotix.core.scan.view.TelemetryPreferencesViewPresenter;
import com.solnotix.core.services.NotificationPopupService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An unset telemetry choice brings up the popup at startup; the preference page sets it, and Startup is then tracked.
 */
@SuppressWarnings("unchecked")
class TelemetryJobTest {

    @Test
    void unsetChoiceShowsThePopupAndTheEnabledChoiceTracksStartup() throws Exception {
        Path workingDir = Paths.get(EnvironmentUtils.getWorkingDirectory());
        // Both files are removed so that a choice or log entry from an earlier run cannot satisfy
        // the checks.
        Files.deleteIfExists(workingDir.resolve("user-config.json"));
        Files.deleteIfExists(workingDir.resolve("telemetry.log"));
        Recorder<NotificationPopupService> popups = Recorder.of(NotificationPopupService.class);
        try (StartedCore core = StartedCore.start(services -> services.replaceService(NotificationPopupService.class, popups.proxy))) {
            popups.awaitCall("showTelemetryEnablementUnsetPopup");
            Recorder<TelemetryPreferenceView> page = Recorder.of(TelemetryPreferenceView.class);
            // Built with a null third argument. Construction alone leads to the UI update and the
            // toggle registration awaited below.
            new TelemetryPreferencesViewPresenter(core.services, page.proxy, null);
            assertEquals(false, page.awaitCall("doUpdateTelemetryEnablementUI")[0]);
            ((Consumer<Boolean>) page.awaitCall("setOnTelemetryEnablementToggled")[0]).accept(true);
            // The core is not closed until the enabled choice shows in the fetched configuration,
            // so the second core can find it.
            Recorder.until(() -> telemetryEnabled(core));
        }

        Recorder<NotificationPopupService> laterPopups = Recorder.of(NotificationPopupService.class);
        // A fresh recorder, so that popups from the first core cannot count here.
        try (StartedCore core = StartedCore.start(services -> services.replaceService(NotificationPopupService.class, laterPopups.proxy))) {
            Recorder<TelemetryPreferenceView> page = Recorder.of(TelemetryPreferenceView.class);
            new TelemetryPreferencesViewPresenter(core.services, page.proxy, null);
            assertEquals(true, page.awaitCall("doUpdateTelemetryEnablementUI")[0]);
            // The log may appear only after startup returns, so its existence is polled before it
            // is read.
            Recorder.until(() -> Files.exists(workingDir.resolve("telemetry.log")));
            String tracked = Files.readString(workingDir.resolve("telemetry.log"));
            // The log content is passed as the failure message, so a miss shows what was actually
            // tracked.
            assertTrue(tracked.contains(" Startup ") && tracked.contains(" IDE=example"), tracked);
            assertTrue(laterPopups.calls("showTelemetryEnablementUnsetPopup").isEmpty());
        }
    }

    /**
     * Reads the enabled flag from the user part of the configuration fetched through
     * ServerFixtures.configuration.
     */
    private static boolean telemetryEnabled(StartedCore core) throws Exception {
        return ServerFixtures.configuration(core).getUserConfig().getTelemetryConfig().getTelemetryEnabled().getValue();
    }
}
