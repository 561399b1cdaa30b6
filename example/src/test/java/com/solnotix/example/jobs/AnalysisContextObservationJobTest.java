/*
 * Starts the core on a scanned project and waits until the current context is observed. It then
 * wires a recording SAST view behind a real presenter, binds a status view, and subscribes to scan
 * state events. A successful Sigma scan of one file must produce exactly the QUEUED, RUNNING and
 * COMPLETE events for its job, reach the view's scan status, and load two issues. A second scan
 * naming a missing file must show the table's scan error and raise an alert that names the file.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.IssuesModel;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.ScansCoordinator;
import com.solnotix.core.scan.service.ScanStateChangedEvent;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.scan.view.SASTIssuesViewPresenter;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.view.NotificationsPresenterProvider;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The context observed from startup turns a scan's result stream into scan state events, the SAST
 * tab's scan status and its reloaded issues, and its message stream into alerts.
 */
class AnalysisContextObservationJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void resultsAndMessagesOfScansReachTheEventsTheScanStatusTheIssuesAndTheAlerts() throws Exception {
        // Records what the SAST presenter tells its view.
        Recorder<SASTIssuesView> sast = Recorder.of(SASTIssuesView.class);
        CallerUi ui = new CallerUi();
        List<ScanStateChangedEvent> events = new CopyOnWriteArrayList<>();
        try (StartedCore core = ScannedProject.start(services -> { })) {
            // The core starts observing the current context during startup; the test waits for
            // that before wiring any view.
            Recorder.until(core.get(AnalysisContextObservationService.class)::isCurrentContextObserved);
            // The presenter is built on the UI thread and registers a scan-mode callback on the
            // view, which the test then fires with MANUAL, as a user choosing manual scans would.
            core.get(IssuesPresenterProvider.class).setSastIssuesViewPresenter(
                ScannedProject.onUiThread(() -> new SASTIssuesViewPresenter(core.services, ScannedProject.sastView(sast))));
            ((Consumer<ScanMode>) sast.awaitCall("setScanModeChangedAction")[0]).accept(ScanMode.MANUAL);
            // Bound here so that alerts from the second scan can be checked at the end.
            core.get(NotificationsPresenterProvider.class).bindNotificationsTabToStatusView(ui.statusView);
            // Subscribed before any scan, so that all of the first scan's events are captured.
            core.get(ScanStateService.class).subscribe(events::add);

            String config = ScannedProject.config(core, "Observation Sigma", ScanType.SIGMA);
            ScannedProject.write(core, "Db.java", ScannedProject.DB_JAVA);
            ScanStateChangedEvent end = ScannedProject.scan(core, config, ScanType.SIGMA, LicensedToolsConfig.Type.Sigma);
            assertEquals(ScanResult.SUCCEEDED, end.scanResult());
            // Events may arrive from different threads, so the test waits for three of them and
            // compares the sorted states, which makes arrival order irrelevant.
            Recorder.until(() -> events.size() == 3);
            assertEquals(List.of(ScanState.QUEUED, ScanState.RUNNING, ScanState.COMPLETE),
                events.stream().map(ScanStateChangedEvent::scanState).sorted().toList());
            assertTrue(events.stream().allMatch(event -> event.jobId().equals(end.jobId())));

            // Several such calls may come; the test waits for one that carries the finished job's
            // id.
            Recorder.until(() -> sast.calls("updateJobIdToCancel").stream().anyMatch(call -> end.jobId().equals(call[0])));
            assertEquals(ScanResult.SUCCEEDED, sast.last("updateLastManualScanResult")[0]);
            ScansCoordinator scans = core.get(ScansCoordinator.class);
            assertTrue(scans.getMostRecentScanOfType(Domain.SAST).isSigmaScan());
            IssuesModel<?> issues = (IssuesModel<?>) sast.awaitCall("setModel")[0];
            // The model is handed over once and fills asynchronously, so the test waits until it
            // holds the two issues found in the scanned file.
            Recorder.until(() -> issues.getIssues().size() == 2);
            assertTrue(sast.calls("hideIssueTableScanError").isEmpty());

            // The second scan names a file that does not exist in the project folder, and its own
            // end event is not checked.
            ScannedProject.scan(core, config, ScanType.SIGMA, LicensedToolsConfig.Type.Sigma,
                ScannedProject.resource(core.project.resolve("Missing.java")));
            assertEquals(true, sast.awaitCall("hideIssueTableScanError")[0]);
            // Any updateAlerts call on the notifications tab bound above passes, as long as its
            // list holds an alert whose description names the missing file.
            Recorder.until(() -> ui.notificationsTab.calls("updateAlerts").stream().anyMatch(call -> ((List<NotificationMessage>) call[0])
                .stream().anyMatch(alert -> alert.getDescription().contains("Missing.java"))));
        }
    }
}
