/*
 * Clears the server configuration, makes a POLARIS scan and then a SIGMA scan, and builds a
 * LocalViewFilterPresenter over a recorded header in manual mode. The header must preselect the
 * newest scan, list both configurations newest first, store a chosen scan and show its link, and
 * hide the compare section for SIGMA. It must refuse branches until signed in, then list and keep
 * the main branch. After an edit and a POLARIS rescan of the changed file, NEW and ABSENT give the
 * added and the removed issue locations. A second presenter shows the last chosen scan, and
 * finally restores the saved configuration.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.diff.models.ReferenceBranch;
import com.solnotix.core.diff.models.ReferenceBranchesPage;
import com.solnotix.core.issues.presenters.localView.LocalViewFilterPresenter;
import com.solnotix.core.issues.services.IssueSourcesService;
import com.solnotix.core.issues.views.localView.LocalViewFilterHeader;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.scan.HistoricalScan;
import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Local View's header lists the last scan of each configuration, newest first, and keeps the one
 * chosen; it hides the branch comparison for scans that cannot diff, lists a Polaris scan's reference branch on
 * the server signed in to (and reports the branches it cannot load), keeps the branch chosen, and NEW and FIXED
 * show what changed since the Polaris scan that the branch holds.
 */
class LocalViewHeaderJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void historicalScansAreListedAndChosenAndTheBranchDiffFollowsTheEditsSinceTheUpload() throws Exception {
        Recorder<LocalViewFilterHeader> header = Recorder.of(LocalViewFilterHeader.class);
        try (StartedCore core = ScannedProject.start(services -> { })) {
            // The configuration is saved before any change, so finally can put it back even when
            // an assertion fails.
            GetConfigurationResponse saved = ServerFixtures.clear(core);
            try {
                String project = ServerFixtures.polarisScan(core);
                // Literal configuration id that must match the one polarisScan created, as the
                // listing below checks.
                String polaris = "Jobs POLARIS";
                String sigma = ScannedProject.config(core, "Header Sigma", ScanType.SIGMA);
                // The SIGMA scan runs after the POLARIS one, so it is newest and comes first in
                // the listing.
                ScannedProject.scan(core, sigma, ScanType.SIGMA, LicensedToolsConfig.Type.Sigma);
                IssuesViewStateService state = core.get(IssuesViewStateService.class);
                state.setLocalViewScanMode(ScanModeV2.MANUAL);

                LocalViewFilterPresenter filter = ScannedProject.onUiThread(() -> new LocalViewFilterPresenter(core.services, header.proxy));
                List<HistoricalScan> chosen = new CopyOnWriteArrayList<>();
                List<ReferenceBranch> compared = new CopyOnWriteArrayList<>();
                filter.setHistoricalScanSelectedCallback(chosen::add);
                filter.setOnIssueDiffTypeChangedCallback(type -> { });
                filter.setOnReferenceBranchChangedCallback(compared::add);
                // In manual mode the header is given the newest scan, here the SIGMA one.
                assertEquals(sigma, ((HistoricalScan) header.awaitCall("setScanModeToManual")[0]).scanConfigId());
                // The recorded supplier returns a future: the first get() calls the supplier and
                // the second waits for the list.
                List<HistoricalScan> listed = ((Supplier<ListenableFuture<List<HistoricalScan>>>)
                    header.awaitCall("setGetHistoricalScansCallback")[0]).get().get();
                assertEquals(List.of(sigma, polaris), listed.stream().map(HistoricalScan::scanConfigId).toList());
                assertEquals(List.of(ScanType.SIGMA, ScanType.POLARIS), listed.stream().map(HistoricalScan::scanType).toList());

                Consumer<String> select = (Consumer<String>) header.awaitCall("setHistoricalScanSelectedCallback")[0];
                // Choosing SIGMA stores its id as the selected scan and hides both parts of the
                // compare section, since that scan cannot diff.
                select.accept(sigma);
                Recorder.until(() -> chosen.size() == 1);
                assertEquals(sigma, state.getLocalViewSelectedHistoricalScanConfigId());
                showsLink(header, sigma);
                assertArrayEquals(new Object[] {false, false}, header.last("setCompareWithSectionVisibility"));
                select.accept(polaris);
                Recorder.until(() -> chosen.size() == 2);

                Supplier<ListenableFuture<ReferenceBranchesPage>> branches = (Supplier<ListenableFuture<ReferenceBranchesPage>>)
                    header.awaitCall("setGetReferenceBranchNamesCallback")[0];
                // Before sign-in, the branch request must come back cancelled and the header must
                // show an error about the missing sign-in.
                ListenableFuture<ReferenceBranchesPage> refused = branches.get();
                assertTrue(((String) header.awaitCall("showReferenceBranchError")[0]).contains("Not signed in to a Polaris server"));
                assertTrue(refused.isCancelled());
                ServerFixtures.signInToPolaris(core);
                // Once signed in, the first branch is main, whose display name joins the project
                // name twice and the branch name with " / ".
                ReferenceBranch main = branches.get().get(10, TimeUnit.SECONDS).branches().get(0);
                assertEquals(new ReferenceBranch("main", project + " / " + project + " / main", "main"), main);
                ((Consumer<String>) header.awaitCall("setReferenceBranchSelectedCallback")[0]).accept(main.id());
                // Choosing the branch by id must reach the callback and become the diff branch in
                // IssueSourcesService.
                Recorder.until(() -> compared.contains(main));
                assertEquals(main, core.get(IssueSourcesService.class).getDiffBranch().get().value());

                Path source = core.project.resolve(ScannedProject.SOURCE);
                // Replaces the hard-coded password line with a plain assignment and appends a
                // SHA-1 hashing method before the closing brace, so the rescan drops one issue and
                // adds another.
                Files.writeString(source, Files.readString(source).replace("String password = \"hunter2\";", "String name = \"x\";").replace("\n}\n",
                    "\n  byte[] sha(byte[] b) throws Exception { return java.security.MessageDigest.getInstance(\"SHA-1\").digest(b); }\n}\n"));
                // Rescans only the edited file with the Bridge engine under the POLARIS
                // configuration.
                ScannedProject.scan(core, polaris, ScanType.POLARIS, LicensedToolsConfig.Type.Bridge, ScannedProject.resource(source));
                Consumer<IssueDiffType> diff = (Consumer<IssueDiffType>) header.awaitCall("setDiffTypeSelectedCallback")[0];
                diff.accept(IssueDiffType.NEW);
                assertEquals(List.of(source + ":9"), locations(core));
                diff.accept(IssueDiffType.ABSENT);
                assertEquals(IssueDiffType.ABSENT, state.getLocalViewDiffType());
                assertEquals(List.of(source + ":3"), locations(core));

                // A second presenter over a fresh header must show the link for the last chosen
                // scan, POLARIS.
                Recorder<LocalViewFilterHeader> reopened = Recorder.of(LocalViewFilterHeader.class);
                ScannedProject.onUiThread(() -> new LocalViewFilterPresenter(core.services, reopened.proxy));
                showsLink(reopened, polaris);
            } finally {
                ServerFixtures.restore(core, saved);
            }
        }
    }

    /**
     * Gives file:line for each POLARIS issue in the Local View, in the order localIssues returns
     * them.
     */
    private static List<String> locations(StartedCore core) throws Exception {
        return ScannedProject.localIssues(core, ScanType.POLARIS).stream().map(RemoteIssue::getIssueFilePathWithLineNo).toList();
    }

    /**
     * Polls until any link update names the given configuration; earlier updates for other scans
     * do not fail the wait.
     */
    private static void showsLink(Recorder<LocalViewFilterHeader> header, String config) throws Exception {
        Recorder.until(() -> header.calls("updateSelectedHistoricalScanLink").stream()
            .anyMatch(call -> ((HistoricalScan) call[0]).scanConfigId().equals(config)));
    }
}
