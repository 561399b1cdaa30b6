/*
 * Checks the Sigma issue details pane on a scanned project: recorders replace the dialog and view
 * services and the SAST table, the first SAST row is selected, and the pane's dismiss, reselect,
 * occurrence and contributing-details callbacks are fired in turn. Each callback is one the pane
 * was handed through a setter, so the test reaches it by awaiting that setter call and running its
 * first argument. Coverity is asserted not ready to scan first, which is why only the Sigma pane
 * is exercised.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.issues.SigmaIssue;
import com.solnotix.core.models.tabs.SolnoTixTab;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.ViewService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The local Sigma details pane; the Coverity one needs a Coverity scan, whose entitlement gate is asserted.
 */
class SigmaDetailsJobTest {

    /**
     * Instance fields, so each test run gets fresh recorders, installed into the services before
     * the core starts.
     */
    private final CallerUi ui = new CallerUi();
    private final Recorder<EditorService> editor = Recorder.of(EditorService.class);
    private final Recorder<DialogService> dialogs = Recorder.of(DialogService.class);
    private final Recorder<ViewService> views = Recorder.of(ViewService.class);
    private final Recorder<SASTIssuesView> table = Recorder.of(SASTIssuesView.class);

    @Test
    @SuppressWarnings("unchecked")
    void theSigmaDetailsPaneDrivesDismissSelectionAndContributingDetails() throws Exception {
        try (StartedCore core = ScannedProject.startScanned(editor, services -> {
            ui.install(services);
            services.replaceService(DialogService.class, dialogs.proxy);
            services.replaceService(ViewService.class, views.proxy);
            ScannedProject.sastTable(services, table);
        })) {
            // Without Coverity entitlement, the table is told through the second argument of
            // updateAvailableScanTypes that this scan type is unavailable.
            assertFalse(core.get(EntitlementService.class).getCachedProductEntitlement().isCoverityReadyToScan());
            assertEquals(false, table.awaitCall("updateAvailableScanTypes")[1]);

            // Waits for the four SAST rows of the scanned project; the first must be a SigmaIssue
            // for the pane to be the Sigma one.
            List<SASTIssue> rows = ScannedProject.sastRows(table, 4);
            core.get(IssueTabService.class).tabAdded(SolnoTixTab.CODE_ANALYSIS);
            SigmaIssue issue = assertInstanceOf(SigmaIssue.class, rows.get(0));
            ((Consumer<SASTIssue>) table.awaitCall("setOnIssueSelectionAction")[0]).accept(issue);

            ((Consumer<SigmaIssue>) ui.sigma.awaitCall("setOnIssueDismissed")[0]).accept(issue);
            // Dismissing opens the dismiss dialog for that very issue object, not a copy.
            assertSame(issue, dialogs.awaitCall("showDismissDialog")[0]);
            ((Consumer<SigmaIssue>) ui.sigma.awaitCall("setOnReselectIssue")[0]).accept(issue);
            // Reselecting opens the main event's file at the issue line with true as the third
            // argument.
            String file = issue.getMainEvent().getFilePath();
            Recorder.until(() -> editor.calls("openTextEditorAsync").stream()
                .anyMatch(a -> a[0].equals(file) && a[1].equals(issue.getIssueLineNumber()) && a[2].equals(true)));
            // The count taken before selecting an occurrence lets the next wait tell a new open
            // from the one just made.
            int opened = editor.calls("openTextEditorAsync").size();
            ((Consumer<Integer>) ui.sigma.awaitCall("setOnOccurrenceSelected")[0]).accept(0);
            Recorder.until(() -> editor.calls("openTextEditorAsync").size() > opened);
            // Selecting occurrence 0 is recorded on the issue itself.
            assertEquals(0, issue.getSelectedOccurrenceIndex());
            ((Runnable) ui.sigma.awaitCall("setOnContributingDetailsLinkClicked")[0]).run();
            // The contributing-details link opens its view through ViewService.
            views.awaitCall("openContributingDetailsView");
        }
    }
}
