/*
 * Builds a LocalViewScanPresenter on a recorded LocalViewScanHeader and first checks that, with no
 * entitlements, the manual scan controls stay disabled and show the no-entitlements warning. It
 * then starts scans directly through LocalViewScansCoordinator, skipping the button. The first
 * scan, over a small Db.java, must succeed, and the header must see COMPLETE. The second scan is
 * held on a named pipe, which lets the test show that a start during a running scan is ignored and
 * then cancel it through the header's cancel action. ScannedProject.awaitScan wraps each start and
 * returns that scan's result.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Tier;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Trigger;
import com.solnotix.core.issues.LocalViewScansCoordinator;
import com.solnotix.core.issues.presenters.localView.LocalViewScanPresenter;
import com.solnotix.core.issues.views.localView.LocalViewScanHeader;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;
import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Local View's scan button stays disabled (nothing is entitled); the scan that the button would
 * start runs through the scan configuration, the Local View coordinator and the scan service, and the
 * header follows it and cancels it.
 */
class LocalViewScanJobTest {

    @Test
    void scanButtonStaysGatedWhileTheCoordinatorsScanRunsAndTheHeaderCancelsIt() throws Exception {
        Recorder<LocalViewScanHeader> header = Recorder.of(LocalViewScanHeader.class);
        // This test builds no UI, so the installer does nothing.
        try (StartedCore core = ScannedProject.start(services -> { })) {
            core.get(IssuesViewStateService.class).setLocalViewScanMode(ScanModeV2.MANUAL);
            ScannedProject.onUiThread(() -> new LocalViewScanPresenter(core.services, ScannedProject.scanHeader(header)));
            // The cancel action is the second argument of setScanActions.
            Runnable cancel = (Runnable) header.awaitCall("setScanActions")[1];
            header.awaitCall("updateManualScanControlsState");
            EntitlementService entitlements = core.get(EntitlementService.class);
            entitlements.checkEntitlements();
            // The entitlement check finishes asynchronously, so the header state is read only
            // after startup completes.
            Recorder.until(entitlements::isStartupComplete);
            assertEquals(false, header.last("setEntitledToScan")[0]);
            // The arguments are the scan mode, whether the controls are enabled, and the warning
            // shown.
            assertArrayEquals(new Object[] {ScanModeV2.MANUAL, false, Messages.getMessage("WarningMessageComponentEntitlementNoEntitlements")},
                header.last("updateManualScanControlsState"));

            String config = ScannedProject.config(core, "Local View Sigma", ScanType.SIGMA);
            // The helper-made configuration resolves to a Sigma scan type in the scan
            // configuration service.
            assertEquals(ScanConfig.ScanType.Type.Sigma,
                core.get(ScanConfigurationService.class).getScanConfigForId(config).get().value().getScanType().getType());
            ScannedProject.write(core, "Db.java", ScannedProject.DB_JAVA);
            LocalViewScansCoordinator coordinator = core.get(LocalViewScansCoordinator.class);
            assertEquals(ScanResult.SUCCEEDED, ScannedProject.awaitScan(core, ScanType.SIGMA, () -> {
                coordinator.startScan(config, ImmutableSet.of(), Tier.Full, Trigger.UserRequested, LicensedToolsConfig.Type.Sigma);
                return null;
            }).scanResult());
            // The header may report COMPLETE after the scan result is already known, so the test
            // waits for it.
            Recorder.until(() -> header.calls("setScanState").stream().anyMatch(call -> call[0] == ScanState.COMPLETE));

            // A named pipe that no one writes holds the next scan at that file until it is cancelled.
            assertEquals(0, new ProcessBuilder("mkfifo", core.project.resolve("Hold.java").toString()).start().waitFor());
            assertEquals(ScanResult.CANCELLED, ScannedProject.awaitScan(core, ScanType.SIGMA, () -> {
                coordinator.startScan(config, ImmutableSet.of(), Tier.Full, Trigger.UserRequested, LicensedToolsConfig.Type.Sigma);
                // Two RUNNING states are expected: one from the first scan and one from this scan.
                Recorder.until(() -> header.calls("setScanState").stream().filter(call -> call[0] == ScanState.RUNNING).count() == 2);
                // A start while that scan runs is dropped: no other scan reports a state.
                int states = header.calls("setScanState").size();
                coordinator.startScan(config, ImmutableSet.of(), Tier.Full, Trigger.UserRequested, LicensedToolsConfig.Type.Sigma);
                // The pause gives a dropped start time to report a state, so an unchanged count
                // shows that none was reported.
                Thread.sleep(500);
                assertEquals(states, header.calls("setScanState").size());
                cancel.run();
                return null;
            }).scanResult());
            // Across the whole test, the manual scan controls were never enabled.
            assertTrue(header.calls("updateManualScanControlsState").stream().noneMatch(call -> (boolean) call[1]));
        }
    }
}
