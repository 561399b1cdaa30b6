package com.solnotix.example.jobs;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.DismissDialog;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.view.DismissDialogPresenter;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.services.EditorService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Dismissing and undismissing an issue through the dismiss dialog; the controller's refresh reloads the table.
 */
class DismissIssueJobTest {

    private final Recorder<SASTIssuesView> table = Recorder.of(SASTIssuesView.class);

    @Test
    void theDialogsCommentDismissesAndUndismissesAndTheTableReloadsWithTheNewStatus() throws Exception {
        try (StartedCore core = ScannedProject.startScanned(Recorder.of(EditorService.class),
            services -> ScannedProject.sastTable(services, table))) {
            Issue credentials = awaitIssue(core, 3, false);

            // The dialog reads the comment each time it is shown. So the first showDialog gets an
            // empty comment, and the second gets the text set just before it. Only after the
            // second does the test wait for the dismissed state.
            AtomicReference<String> comment = new AtomicReference<>("");
            DismissDialog dialog = Recorder.answering(DismissDialog.class, Recorder.of(DismissDialog.class),
                (method, args) -> method.getName().equals("showAndReturnComment") ? comment.get() : null);
            new DismissDialogPresenter(core.services, dialog, credentials).showDialog();
            comment.set("Test data only");
            new DismissDialogPresenter(core.services, dialog, credentials).showDialog();
            Issue dismissed = awaitIssue(core, 3, true);
            assertEquals(credentials.getIssueId(), dismissed.getIssueId());
            // Counting the reloads so far gives a baseline, so the wait below needs a reload that
            // the undismiss caused.
            int reloads = table.calls("updateIssues").size();

            // Showing the dialog for the already dismissed issue, with the same non-empty comment,
            // takes it back to undismissed.
            new DismissDialogPresenter(core.services, dialog, dismissed).showDialog();
            assertEquals(credentials.getIssueId(), awaitIssue(core, 3, false).getIssueId());
            Recorder.until(() -> table.calls("updateIssues").size() > reloads);
        }
    }

    /**
     * Polls every issue of the Code Analysis tab until one on the given line has the wanted
     * dismissed flag, then returns it. Each issue is cast to SASTIssue to read its line, so the
     * tab is expected to hold only SAST issues.
     */
    private static Issue awaitIssue(StartedCore core, int line, boolean dismissed) throws Exception {
        AtomicReference<Issue> found = new AtomicReference<>();
        Recorder.until(() -> {
            core.get(IssueCoordinator.class).getAllIssues(SolnoTixIssuesTab.CODE_ANALYSIS).stream()
                .filter(i -> ((SASTIssue) i).getIssueLineNumber() == line && i.isDismissed() == dismissed).findFirst().ifPresent(found::set);
            return found.get() != null;
        });
        return found.get();
    }
}
