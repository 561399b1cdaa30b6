/*
 * Runs a scanned project with a recorded editor, view service and SAST table, then drives issue
 * selection in the Code Analysis tab. Adding the tab selects it and shows markers for the first
 * issue's file. Choosing a row opens the editor at that issue's line and makes its main event the
 * selected event. Next and previous issue move the editor. With Local View added, the soft
 * selection must survive and navigating from the main event must reopen the Code Analysis view.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.tabs.SolnoTixTab;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ViewService;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.DefaultEventFilter;
import com.solnotix.core.services.events.types.tabs.TabSelectedEventListener;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Selecting and navigating issues and events in the Code Analysis tab, with editor, markers and tabs.
 */
class IssueNavigationJobTest {

    /**
     * editor is a field so awaitEditorAt can read its recorded calls; views and table replace the
     * view service and SAST table in the start callback.
     */
    private final Recorder<EditorService> editor = Recorder.of(EditorService.class);
    private final Recorder<ViewService> views = Recorder.of(ViewService.class);
    private final Recorder<SASTIssuesView> table = Recorder.of(SASTIssuesView.class);

    @Test
    @SuppressWarnings("unchecked")
    void selectingAndNavigatingMovesTheEditorMarkersAndTabs() throws Exception {
        List<SolnoTixIssuesTab> selectedTabs = new CopyOnWriteArrayList<>();
        // The tab listener is registered before start so the selection raised by tabAdded is
        // captured.
        try (StartedCore core = ScannedProject.startScanned(editor, services -> {
            services.replaceService(ViewService.class, views.proxy);
            ScannedProject.sastTable(services, table);
            services.getService(PluginEventService.class).addPluginEventListener(
                (TabSelectedEventListener) event -> selectedTabs.add(event.getTab()), DefaultEventFilter.NO_FILTER);
        })) {
            // Waits for the table's four rows. Issues 0 to 2 must share one file, because every
            // editor check below uses issue 0's file.
            List<SASTIssue> issues = ScannedProject.sastRows(table, 4);
            IssueTabService tabs = core.get(IssueTabService.class);
            IssueSelectionService selection = core.get(IssueSelectionService.class);

            tabs.tabAdded(SolnoTixTab.CODE_ANALYSIS);
            Recorder.until(() -> selectedTabs.contains(SolnoTixIssuesTab.CODE_ANALYSIS));
            String file = issues.get(0).getMainEvent().getFilePath();
            // showMarkersAsync takes a collection of file paths as argument 0; at least one call
            // must include the file.
            assertTrue(editor.calls("showMarkersAsync").stream().anyMatch(a -> a[0] instanceof Collection<?> c && c.contains(file)));

            ((Consumer<SASTIssue>) table.awaitCall("setOnIssueSelectionAction")[0]).accept(issues.get(1));
            // Picking a row opens the editor without focus (false); the next-issue navigation
            // below expects focus (true).
            awaitEditorAt(file, issues.get(1).getIssueLineNumber(), false);
            assertEquals(issues.get(1).getIssueId(), selection.getSelectedIssueId(SolnoTixIssuesTab.CODE_ANALYSIS));
            CodeEvent main = core.get(EventSelectionService.class).getSelectedEvent();
            assertEquals(issues.get(1).getMainEvent(), main);
            assertTrue(selection.isSelectedMainEvent(main));

            selection.selectNextIssue();
            awaitEditorAt(file, issues.get(2).getIssueLineNumber(), true);
            selection.selectPreviousIssue();
            // Going back must restore both the issue id and the very same main event object,
            // compared with ==.
            Recorder.until(() -> issues.get(1).getIssueId().equals(selection.getSelectedIssueId(SolnoTixIssuesTab.CODE_ANALYSIS))
                && core.get(EventSelectionService.class).getSelectedEvent() == main);

            // get() waits for the event move to finish, so the assertion below sees its result.
            core.get(EventSelectionService.class).selectNextEventAsync().get();
            assertEquals(main, core.get(EventSelectionService.class).getSelectedEvent());

            tabs.tabAdded(SolnoTixTab.LOCAL_VIEW);
            // Showing Local View clears the hard selection in Code Analysis but keeps issue 1 as
            // the soft selection.
            assertNull(selection.getHardSelectedIssue(SolnoTixIssuesTab.CODE_ANALYSIS));
            assertEquals(issues.get(1), selection.getSelectedIssue(SolnoTixIssuesTab.CODE_ANALYSIS));
            // Navigating from main while Local View is showing asks the view service to open Code
            // Analysis, and then issue 2 becomes selected.
            selection.selectNextIssue(main);
            assertEquals(SolnoTixIssuesTab.CODE_ANALYSIS, views.awaitCall("openIssuesView")[0]);
            Recorder.until(() -> issues.get(2).getIssueId().equals(selection.getSelectedIssueId(SolnoTixIssuesTab.CODE_ANALYSIS)));
            tabs.tabRemoved(SolnoTixTab.LOCAL_VIEW);
            assertEquals(SolnoTixIssuesTab.LOCAL_VIEW, tabs.getActiveTab());
        }
    }

    /**
     * Polls the recorded openTextEditorAsync calls for one with exactly three arguments: file,
     * line and focus. Line and focus are boxed, so they compare with equals.
     */
    private void awaitEditorAt(String file, int line, boolean focus) throws Exception {
        Recorder.until(() -> editor.calls("openTextEditorAsync").stream()
            .anyMatch(a -> a.length == 3 && file.equals(a[0]) && a[1].equals(line) && a[2].equals(focus)));
    }
}
