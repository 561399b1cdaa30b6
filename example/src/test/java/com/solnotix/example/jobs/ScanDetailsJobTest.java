/*
 * Runs one successful full scan and then a scan of one absent file with the same configuration.
 * The scans coordinator must list the newest as failed and reload it as the most recent SAST scan,
 * whose log names the file. The scan details popover presenter is then built on the UI thread with
 * a remediation presenter and given the failed scan. The test follows the popover's recorded
 * calls: failed content, description, log path and remediation view. It then runs the copy and
 * close callbacks, whose copies land on the recording clipboard that replaces the core's service.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.converters.scan.ScanTypeToUserStringConverter;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.scan.FileScanInfo;
import com.solnotix.core.models.scan.HistoricalScan;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.DefaultPopoverModel;
import com.solnotix.core.models.view.RemediationView;
import com.solnotix.core.models.view.ScanDetailsPopoverView;
import com.solnotix.core.scan.ScansCoordinator;
import com.solnotix.core.scan.view.RemediationComponentPresenter;
import com.solnotix.core.scan.view.ScanDetailsPopoverPresenter;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.wrapper.ClipboardWrapper;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static com.solnotix.controller.services.analysis.FileScanInfo.Result.Failed;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The scans coordinator lists the last manual scan of each configuration and reloads the last one of a
 * domain; the scan details popover and its remediation part show a failed one, copy its log path and the
 * command that shows its log, and close.
 */
class ScanDetailsJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void lastScansAreListedAndReloadedAndAFailedOnesDetailsAreShownCopiedAndClosed() throws Exception {
        // Created before the core so it can replace the clipboard service at start; only its
        // copyToClipboard calls are read.
        Recorder<ClipboardWrapper> clipboard = Recorder.of(ClipboardWrapper.class);
        Recorder<ScanDetailsPopoverView> popover = Recorder.of(ScanDetailsPopoverView.class);
        Recorder<RemediationView> remediation = Recorder.of(RemediationView.class);
        try (StartedCore core = ScannedProject.start(services -> services.replaceService(ClipboardWrapper.class, clipboard.proxy))) {
            String config = ScannedProject.config(core, "Details Sigma", ScanType.SIGMA);
            ScannedProject.write(core, "Db.java", ScannedProject.DB_JAVA);
            ScannedProject.scan(core, config, ScanType.SIGMA, LicensedToolsConfig.Type.Sigma);
            ScansCoordinator scans = core.get(ScansCoordinator.class);
            // Index 0 of the loaded list is taken as the newest scan; after the second scan the
            // same index must read FAILED.
            HistoricalScan scan = scans.loadHistoricalScansAsync().get().value().get(0);
            assertEquals(List.of(config, ScanType.SIGMA, ScanResult.SUCCEEDED), List.of(scan.scanConfigId(), scan.scanType(), scan.scanResult()));

            // Scanning just a resource for a file that was never written makes the scan fail while
            // still writing a log that names the file.
            ScannedProject.scan(core, config, ScanType.SIGMA, LicensedToolsConfig.Type.Sigma,
                ScannedProject.resource(core.project.resolve("Missing.java")));
            assertEquals(ScanResult.FAILED, scans.loadHistoricalScansAsync().get().value().get(0).scanResult());
            FileScanInfo failed = scans.reloadLastCompletedManualScanInfoAsync(Domain.SAST).get();
            assertEquals(Failed, failed.getLastResult());
            // Reloading also records the scan as the coordinator's most recent of its domain: the
            // same object, not an equal one.
            assertSame(failed, scans.getMostRecentScanOfType(Domain.SAST));
            String log = failed.getScanLog().getScanLogPath();
            assertTrue(Files.readString(Path.of(log)).contains("Missing.java"));

            AtomicBoolean closed = new AtomicBoolean();
            // Built on the UI thread as the IDE builds it; the close callback only sets a flag
            // that the test checks at the end.
            ScanDetailsPopoverPresenter details = ScannedProject.onUiThread(() -> new ScanDetailsPopoverPresenter(core.services,
                popover.proxy, () -> closed.set(true), ScanType.SIGMA, ScanState.COMPLETE, ScanResult.FAILED, failed));
            details.addRemediationPresenter(new RemediationComponentPresenter(core.services, remediation.proxy, new DefaultPopoverModel()));
            details.updateScanDetailsPopover(ScanType.SIGMA, ScanState.COMPLETE, ScanResult.FAILED,
                new NotificationMessage(failed.getNotificationMessage()), failed);
            String title = (String) popover.awaitCall("setFailedScanContent")[0];
            // The title must start with the failed title formatted with the scan type's user
            // string and an empty second argument, and end with the missing file's name.
            assertTrue(title.startsWith(MessageFormat.format(Messages.getMessage("ScanDetailsPopoverScanFailedTitle"),
                new ScanTypeToUserStringConverter().convert(ScanType.SIGMA), "")) && title.endsWith("Missing.java"), title);
            assertFalse(((String) popover.awaitCall("addDescription")[0]).isEmpty());
            // The log path may be set more than once, so poll until some call carries this log
            // rather than taking the first.
            Recorder.until(() -> popover.calls("setLogPath").stream().anyMatch(call -> log.equals(call[0])));
            assertSame(remediation.proxy, popover.awaitCall("addRemediationView")[0]);
            remediation.awaitCall("resetUI");
            popover.awaitCall("showMoreDetails");

            ((Runnable) popover.awaitCall("setOnCommandCopyClicked")[0]).run();
            ((Consumer<String>) popover.awaitCall("setOnCopyClicked")[0]).accept(log);
            assertEquals(List.of(failed.getScanLog().getScanLogAccessCommand(), log),
                clipboard.calls("copyToClipboard").stream().map(call -> call[0]).toList());
            ((Runnable) popover.last("setOnCloseAction")[0]).run();
            assertTrue(closed.get());
            popover.awaitCall("hideFeedbackUI");
        }
    }
}
