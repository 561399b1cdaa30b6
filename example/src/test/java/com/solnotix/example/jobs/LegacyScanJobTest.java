/*
 * Starts a project with a recorded UI component factory and builds the legacy
 * SASTIssuesViewPresenter on the UI thread over a recorded view. It checks what the presenter
 * pushes to the view: no scan types offered, the stored auto scope, column visibility following
 * the manual scope, and mode and scope saved in IssuesViewStateService. It then writes a source
 * file and requests a Full scan of the open project through ScanService. Finally it checks the
 * tab's scan status and result, a model with two issues, and a warning component that is set and
 * never hidden.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.FilterItem.FilterType;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Tier;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Trigger;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.scan.ManualScanType;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.IssuesModel;
import com.solnotix.core.models.view.IssuesModelImpl;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.ScanService;
import com.solnotix.core.scan.view.SASTIssuesViewPresenter;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.impl.AbstractAnalysisContextService;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;
import com.google.common.collect.ImmutableSet;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The legacy SAST tab stays behind its entitlement gate (no scan type offered, its warning never
 * hidden); its mode and scope are kept; the Full scan of the project that its run button would request goes
 * through the scan service and ends in the tab's scan status and issues.
 */
class LegacyScanJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void gateHoldsModeAndScopeAreKeptAndAFullProjectScanRunsThroughTheScanService() throws Exception {
        Recorder<SASTIssuesView> sast = Recorder.of(SASTIssuesView.class);
        Recorder<UiComponentFactory> ui = Recorder.of(UiComponentFactory.class);
        try (StartedCore core = ScannedProject.start(services -> services.replaceService(UiComponentFactory.class, ui.proxy))) {
            SASTIssuesView view = ScannedProject.sastView(sast);
            // The auto scope is stored before the presenter is built, so the presenter reads
            // Dismissed and passes it to setAutoScope.
            core.get(IssuesViewStateService.class).setSASTIssuesViewAutoScope(FilterType.Dismissed);
            core.get(IssuesPresenterProvider.class).setSastIssuesViewPresenter(
                ScannedProject.onUiThread(() -> new SASTIssuesViewPresenter(core.services, view)));
            Object[] offered = sast.awaitCall("updateAvailableScanTypes");
            // Both flags passed to updateAvailableScanTypes must be false: behind the gate no scan
            // type is offered.
            assertEquals(false, offered[0]);
            assertEquals(false, offered[1]);
            assertEquals(FilterType.Dismissed, sast.awaitCall("setAutoScope")[0]);

            ((Consumer<ScanMode>) sast.awaitCall("setScanModeChangedAction")[0]).accept(ScanMode.MANUAL);
            Consumer<FilterType> scope = (Consumer<FilterType>) sast.awaitCall("setCurrentScopeAction")[0];
            scope.accept(FilterType.Dismissed);
            // The Dismissed scope shows the dismissed-on column; any other scope, here
            // UnspecifiedFilterType, hides it again.
            assertArrayEquals(new Object[] {IssuesModelImpl.COLUMN_DISMISSED_ON, true}, sast.last("setColumnVisible"));
            scope.accept(FilterType.UnspecifiedFilterType);
            assertArrayEquals(new Object[] {IssuesModelImpl.COLUMN_DISMISSED_ON, false}, sast.last("setColumnVisible"));
            IssuesViewStateService state = core.get(IssuesViewStateService.class);
            assertEquals(ScanMode.MANUAL, state.getSASTScanningMode());
            assertEquals(FilterType.UnspecifiedFilterType, state.getSASTIssuesViewManualScope());

            ScannedProject.write(core, "Db.java", ScannedProject.DB_JAVA);
            ImmutableSet<Resource> project =
                ((AbstractAnalysisContextService) core.get(AnalysisContextService.class)).getOpenProjectResourcesAsync().get();
            ScanService scans = core.get(ScanService.class);
            // A request with UnknownTrigger must complete with null; only the UserRequested
            // request below is awaited for a scan result.
            assertNull(scans.requestScanAsync(project, Tier.Full, Trigger.UnknownTrigger, LicensedToolsConfig.Type.Sigma).get());
            assertEquals(ScanResult.SUCCEEDED, ScannedProject.awaitScan(core, ScanType.SIGMA,
                () -> scans.requestScanAsync(project, Tier.Full, Trigger.UserRequested, LicensedToolsConfig.Type.Sigma).get()).scanResult());
            // The in-progress cover is hidden with the manual scan type's display text, and the
            // last manual scan result sent must be SUCCEEDED.
            assertEquals(ManualScanType.SIGMA_FULL_SCAN.getDisplayText(), sast.awaitCall("hideIssueTableScanInProgress")[0]);
            assertEquals(ScanResult.SUCCEEDED, sast.last("updateLastManualScanResult")[0]);
            IssuesModel<?> issues = (IssuesModel<?>) sast.awaitCall("setModel")[0];
            // The model can fill after setModel, so its size is polled until the project's two
            // issues are in.
            Recorder.until(() -> issues.getIssues().size() == 2);
            // The warning component is created for this view and hideWarningMessage is never
            // called, so the gate's warning stays shown.
            assertSame(view, ui.awaitCall("setIssuesViewWarningComponent")[0]);
            assertTrue(sast.calls("hideWarningMessage").isEmpty());
        }
    }
}
