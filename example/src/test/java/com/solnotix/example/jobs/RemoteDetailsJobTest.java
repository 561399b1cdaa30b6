/*
 * Starts a scanned project with recording fakes for the editor, the Local View and the
 * contributing-detail view, then selects rows through the callback the Local View receives.
 * Selecting a finding fills the details pane and opens its source line. Selecting a dependency
 * from a later scan opens the pom line. A row whose issue vanished after the source was edited and
 * rescanned shows a details error naming its issue id. The rows list is read once at the start, so
 * the stale row is an object the view held before the rescan.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.issues.models.RemoteIssueDetails;
import com.solnotix.core.issues.views.localView.LocalView;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.tabs.SolnoTixTab;
import com.solnotix.core.models.view.ContributingDetailView;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.view.ContributingDetailPresenterProvider;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A Local View issue's details (a finding's and a dependency's), loaded on selection into the details pane,
 * and the error of a stale row.
 */
class RemoteDetailsJobTest {

    private final CallerUi ui = new CallerUi();
    private final Recorder<EditorService> editor = Recorder.of(EditorService.class);
    private final Recorder<LocalView> view = Recorder.of(LocalView.class);
    private final Recorder<ContributingDetailView> events = Recorder.of(ContributingDetailView.class);

    @Test
    @SuppressWarnings("unchecked")
    void selectingARowLoadsItsDetailsIntoThePaneAndAStaleRowShowsTheError() throws Exception {
        // The setup lambda installs the fakes and binds the recording Local View while the
        // services are built.
        try (StartedCore core = ScannedProject.startScanned(editor, services -> {
            ui.install(services);
            ScannedProject.localView(services, view.proxy);
        })) {
            // Waits until the view has been given four rows.
            List<RemoteIssue> rows = ScannedProject.localRows(view, now -> now.size() == 4);
            // The tab is announced and the detail view bound before any row is selected, so a
            // selection can reach both the pane and the event view.
            core.get(IssueTabService.class).tabAdded(SolnoTixTab.LOCAL_VIEW);
            core.get(ContributingDetailPresenterProvider.class).bindToContributingDetailView(events.proxy);
            RemoteIssue sql = rows.stream().filter(i -> i.getIssueFilePathWithLineNo().endsWith(":5")).findFirst().orElseThrow();

            ((Consumer<RemoteIssue>) view.awaitCall("setOnIssueSelectionAction")[0]).accept(sql);
            ui.card.awaitCall("showDetails");
            // Details are read from the issue itself, after showDetails shows they have been
            // loaded.
            RemoteIssueDetails details = sql.getDetails();
            assertEquals(sql.getTypeDisplayText(), details.getTitle());
            assertEquals(details.getTitle(), ui.details.awaitCall("setHeader")[1]);
            assertTrue(((List<?>) ui.details.awaitCall("setCommonFields")[2]).stream().anyMatch(r -> r.toString().contains("CWE-89")));
            assertTrue(((Collection<RemoteIssueDetails.StringDetail>) ui.details.awaitCall("setStringFields")[0]).stream()
                .anyMatch(field -> field.getValue().equals("SQL_INJECTION")));
            assertEquals("Occurrences:", ui.details.awaitCall("updateOccurrenceSectionHeader")[0]);
            Path source = core.project.resolve(ScannedProject.SOURCE);
            Recorder.until(() -> editor.calls("openTextEditorAsync").stream()
                .anyMatch(a -> a[0].equals(source.toString()) && a[1].equals(5)));

            ScannedProject.scan(core, ScanType.BLACK_DUCK);
            RemoteIssue dependency = ScannedProject.localIssues(core, ScanType.BLACK_DUCK).get(0);
            ((Consumer<RemoteIssue>) view.awaitCall("setOnIssueSelectionAction")[0]).accept(dependency);
            Path pom = core.project.resolve("pom.xml");
            Recorder.until(() -> editor.calls("openTextEditorAsync").stream().anyMatch(a -> a[0].equals(pom.toString()) && a[1].equals(6)));
            assertEquals(6, dependency.getDetails().getMainEvent().getStartLineNumber());
            // Neither selection so far has raised an error in the factory or the event view.
            assertTrue(ui.factory.calls("setDetailsErrorComponent").isEmpty());
            assertTrue(events.calls("showErrorMessage").isEmpty());

            ScannedProject.scan(core, ScanType.SIGMA);
            // Taken from the original rows, so it keeps the issue id from before the edit.
            RemoteIssue credentials = rows.stream().filter(i -> i.getIssueFilePathWithLineNo().endsWith(":3")).findFirst().orElseThrow();
            Files.writeString(source, Files.readString(source).replace("hunter2", "hunter3"));
            ScannedProject.scan(core, ScanType.SIGMA);
            // Waits for a four-row list without the old id, so the selection below targets an
            // issue the view no longer lists.
            ScannedProject.localRows(view, now -> now.size() == 4 && now.stream().noneMatch(i -> i.getIssueId().equals(credentials.getIssueId())));
            ((Consumer<RemoteIssue>) view.awaitCall("setOnIssueSelectionAction")[0]).accept(credentials);
            // The error text is the second argument and must name the stale issue id.
            String error = (String) ui.factory.awaitCall("setDetailsErrorComponent")[1];
            assertTrue(error.contains(credentials.getIssueId()), error);
            // No details were loaded for the stale row.
            assertFalse(credentials.hasDetails());
            events.awaitCall("showErrorMessage");
        }
    }
}
