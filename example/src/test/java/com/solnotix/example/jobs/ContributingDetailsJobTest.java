/*
 * Checks that the contributing-details view follows the selection in the SAST table and the active
 * tab, and that its callbacks open the editor. The test takes the table's and the view's callbacks
 * from their recorded registration calls and invokes them as the IDE would. After each step it
 * polls the recorded editor and view calls, since the updates arrive asynchronously.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.tabs.SolnoTixTab;
import com.solnotix.core.models.view.ContributingDetailView;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.view.ContributingDetailPresenterProvider;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The contributing-details event list follows the selected issue and tab, and its clicks move the editor.
 */
class ContributingDetailsJobTest {

    private final Recorder<EditorService> editor = Recorder.of(EditorService.class);
    private final Recorder<SASTIssuesView> table = Recorder.of(SASTIssuesView.class);
    private final Recorder<ContributingDetailView> events = Recorder.of(ContributingDetailView.class);

    @Test
    @SuppressWarnings("unchecked")
    void theEventListShowsTheSelectedIssueAndItsClicksOpenTheEditor() throws Exception {
        // The editor recorder is passed in as the core's editor service, so every
        // openTextEditorAsync call is logged here.
        try (StartedCore core = ScannedProject.startScanned(editor, services -> ScannedProject.sastTable(services, table))) {
            List<SASTIssue> rows = ScannedProject.sastRows(table, 4);
            IssueTabService tabs = core.get(IssueTabService.class);
            tabs.tabAdded(SolnoTixTab.CODE_ANALYSIS);
            ((Consumer<SASTIssue>) table.awaitCall("setOnIssueSelectionAction")[0]).accept(rows.get(2));
            // Picking the third row through the table's registered callback opens the editor once.
            // That open is counted before the details view is bound.
            Recorder.until(() -> editor.calls("openTextEditorAsync").size() == 1);

            // The view is bound after the selection, so its first model must already be the
            // selected row: binding catches up with the current selection.
            core.get(ContributingDetailPresenterProvider.class).bindToContributingDetailView(events.proxy);
            assertSame(rows.get(2), events.awaitCall("setModel")[0]);
            CodeEvent main = rows.get(2).getMainEvent();
            ((Consumer<CodeEvent>) events.awaitCall("onEventSelected")[0]).accept(main);
            // Clicking the main event opens its file at the event's start line, with true as the
            // third argument, and then marks that event as selected in the view.
            Recorder.until(() -> editor.calls("openTextEditorAsync").stream()
                .anyMatch(a -> a[0].equals(main.getFilePath()) && a[1].equals(main.getStartLineNumber()) && a[2].equals(true)));
            assertSame(main, events.awaitCall("updateSelectedEvent")[0]);

            ((Consumer<SASTIssue>) table.awaitCall("setOnIssueSelectionAction")[0]).accept(rows.get(3));
            // Selecting another row replaces both the model and the selected event, which becomes
            // the new row's main event.
            Recorder.until(() -> events.last("setModel")[0] == rows.get(3) && events.last("updateSelectedEvent")[0] == rows.get(3).getMainEvent());
            tabs.tabAdded(SolnoTixTab.LOCAL_VIEW);
            // The Local View tab has no model for this view, so the view is cleared to null. Going
            // back to Code Analysis restores the row that was selected before.
            Recorder.until(() -> events.last("setModel")[0] == null);
            tabs.tabAdded(SolnoTixTab.CODE_ANALYSIS);
            Recorder.until(() -> events.last("setModel")[0] == rows.get(3));

            ((BiConsumer<Integer, String>) events.awaitCall("onDependencySelected")[0]).accept(0, "pom.xml");
            Recorder.until(() -> editor.calls("openTextEditorAsync").stream()
                .anyMatch(a -> a[0].equals("pom.xml") && a[1].equals(1) && a[2].equals(false)));
        }
    }}
