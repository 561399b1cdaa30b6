package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.diff.models.ReferenceBranchesPage;
import com.solnotix.core.issues.presenters.localView.LocalViewFilterPresenter;
import com.solnotix.core.issues.services.IssueSourcesService;
import com.solnotix.core.issues.views.localView.LocalViewFilterHeader;
import com.solnotix.core.models.scan.HistoricalScan;
import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 10: the Local View's header lists the last scan of each configuration, newest first, keeps the one
 * chosen, hides the branch comparison for scans that cannot diff, reports the branches it cannot load, and
 * keeps the diff type chosen.
 */
class LocalViewHeaderJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void historicalScansAreListedAndChosenAndTheBranchDiffFollowsTheChoice() throws Exception {
        Recorder<LocalViewFilterHeader> header = Recorder.of(LocalViewFilterHeader.class);
        try (StartedCore core = ScannedProject.start(services -> { })) {
            ScannedProject.write(core, "Db.java", ScannedProject.DB_JAVA);
            ScannedProject.write(core, "pom.xml", "<project><dependencies><dependency><groupId>g</groupId><artifactId>a</artifactId><version>1.0</version></dependency></dependencies></project>\n");
            String sigma = ScannedProject.config(core, "Header Sigma", ScanType.SIGMA);
            String sca = ScannedProject.config(core, "Header SCA", ScanType.BLACK_DUCK);
            ScannedProject.scan(core, sigma, ScanType.SIGMA, LicensedToolsConfig.Type.Sigma);
            ScannedProject.scan(core, sca, ScanType.BLACK_DUCK, LicensedToolsConfig.Type.Blackduck);
            IssuesViewStateService state = core.get(IssuesViewStateService.class);
            state.setLocalViewScanMode(ScanModeV2.MANUAL);

            LocalViewFilterPresenter filter = ScannedProject.onUiThread(() -> new LocalViewFilterPresenter(core.services, header.proxy));
            List<HistoricalScan> chosen = new CopyOnWriteArrayList<>();
            List<IssueDiffType> diffs = new CopyOnWriteArrayList<>();
            filter.setHistoricalScanSelectedCallback(chosen::add);
            filter.setOnIssueDiffTypeChangedCallback(diffs::add);
            assertEquals(sca, ((HistoricalScan) header.awaitCall("setScanModeToManual")[0]).scanConfigId());
            List<HistoricalScan> listed = ((Supplier<ListenableFuture<List<HistoricalScan>>>)
                header.awaitCall("setGetHistoricalScansCallback")[0]).get().get();
            assertEquals(List.of(sca, sigma), listed.stream().map(HistoricalScan::scanConfigId).toList());
            assertEquals(List.of(ScanType.BLACK_DUCK, ScanType.SIGMA), listed.stream().map(HistoricalScan::scanType).toList());

            ((Consumer<String>) header.awaitCall("setHistoricalScanSelectedCallback")[0]).accept(sigma);
            Recorder.until(() -> chosen.size() == 1);
            assertEquals(sigma, chosen.get(0).scanConfigId());
            assertEquals(sigma, state.getLocalViewSelectedHistoricalScanConfigId());
            showsLink(header, sigma);
            assertArrayEquals(new Object[] {false, false}, header.last("setCompareWithSectionVisibility"));

            ListenableFuture<ReferenceBranchesPage> branches = ((Supplier<ListenableFuture<ReferenceBranchesPage>>)
                header.awaitCall("setGetReferenceBranchNamesCallback")[0]).get();
            assertTrue(((String) header.awaitCall("showReferenceBranchError")[0]).contains("reaches no analysis server"));
            assertTrue(branches.isCancelled());
            assertNull(core.get(IssueSourcesService.class).getDiffBranch().get().value());

            Consumer<IssueDiffType> diff = (Consumer<IssueDiffType>) header.awaitCall("setDiffTypeSelectedCallback")[0];
            diff.accept(IssueDiffType.ALL);
            diff.accept(IssueDiffType.NEW);
            assertEquals(List.of(IssueDiffType.NEW), diffs);
            assertEquals(IssueDiffType.NEW, state.getLocalViewDiffType());

            Recorder<LocalViewFilterHeader> reopened = Recorder.of(LocalViewFilterHeader.class);
            ScannedProject.onUiThread(() -> new LocalViewFilterPresenter(core.services, reopened.proxy));
            showsLink(reopened, sigma);
        }
    }

    private static void showsLink(Recorder<LocalViewFilterHeader> header, String config) throws Exception {
        Recorder.until(() -> header.calls("updateSelectedHistoricalScanLink").stream()
            .anyMatch(call -> ((HistoricalScan) call[0]).scanConfigId().equals(config)));
    }
}
