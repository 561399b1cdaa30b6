/*
 * Drives the context menu that ContextMenuFactory builds for code events in a source file of the
 * scanned project. The test starts a core with a recording editor, dialog service, view service
 * and SAST table, fills the table with four rows and opens the Code Analysis tab. It then asks for
 * menus before and after selecting an issue. Before selection the menu offers a select item and no
 * dismiss item. After selection it offers issue navigation and dismiss. A menu over all four
 * events offers select items and a way to open the issues list.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.tabs.SolnoTixTab;
import com.solnotix.core.models.view.ContextMenuFactory;
import com.solnotix.core.models.view.ContextMenuFactory.CommonDismissIssue;
import com.solnotix.core.models.view.ContextMenuFactory.CommonNextEventAction;
import com.solnotix.core.models.view.ContextMenuFactory.CommonNextIssueAction;
import com.solnotix.core.models.view.ContextMenuFactory.CommonOpenInIssuesListAction;
import com.solnotix.core.models.view.ContextMenuFactory.CommonSelectIssueAction;
import com.solnotix.core.models.view.ContextMenuFactory.ContextMenuBase;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ViewService;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The editor-marker context menu over the events of a file of the Code Analysis tab.
 */
class ContextMenuJobTest {

    private final Recorder<DialogService> dialogs = Recorder.of(DialogService.class);
    private final Recorder<ViewService> views = Recorder.of(ViewService.class);
    private final Recorder<SASTIssuesView> table = Recorder.of(SASTIssuesView.class);

    @Test
    void theMenuOffersSelectionThenDismissAndNavigationForTheSelectedIssue() throws Exception {
        try (StartedCore core = ScannedProject.startScanned(Recorder.of(EditorService.class), services -> {
            services.replaceService(DialogService.class, dialogs.proxy);
            services.replaceService(ViewService.class, views.proxy);
            ScannedProject.sastTable(services, table);
        })) {
            ScannedProject.sastRows(table, 4);
            core.get(IssueTabService.class).tabAdded(SolnoTixTab.CODE_ANALYSIS);
            String file = core.project.resolve(ScannedProject.SOURCE).toString();
            List<CodeEvent> events = core.get(IssueCoordinator.class).getAllEvents(file);
            // All four table rows belong to the one source file, so asking for that file's events
            // returns one event per row.
            assertEquals(4, events.size());
            CodeEvent event = events.get(0);
            ContextMenuFactory menus = new ContextMenuFactory(core.services);

            // With nothing selected, the first item must be the select action, and no dismiss item
            // may appear.
            List<ContextMenuBase> unselected = menus.createContextMenu(List.of(event));
            assertInstanceOf(CommonSelectIssueAction.class, unselected.get(0));
            assertFalse(unselected.stream().anyMatch(item -> item instanceof CommonDismissIssue));
            unselected.get(0).performAction();
            IssueSelectionService selection = core.get(IssueSelectionService.class);
            // Selection runs asynchronously, so the test polls until both the selection service
            // and the tab's presenter report this event's issue.
            Recorder.until(() -> event.getIssue().getIssueId().equals(selection.getSelectedIssueId(SolnoTixIssuesTab.CODE_ANALYSIS)));
            Recorder.until(() -> event.getIssue().equals(core.get(IssuesPresenterProvider.class)
                .getIssuesViewPresenterForTab(SolnoTixIssuesTab.CODE_ANALYSIS).getSelectedIssue()));

            // Once the issue is selected, the test expects next-issue enabled and next-event
            // disabled, and a dismiss item present.
            List<ContextMenuBase> selected = menus.createContextMenu(List.of(event));
            assertTrue(find(selected, CommonNextIssueAction.class).isEnabled());
            assertFalse(find(selected, CommonNextEventAction.class).isEnabled());
            find(selected, CommonDismissIssue.class).performAction();
            // The dismiss item passes the event's own issue object as the first argument of
            // showDismissDialog.
            assertSame(event.getIssue(), dialogs.awaitCall("showDismissDialog")[0]);

            List<ContextMenuBase> all = menus.createContextMenu(events);
            // The four events give three select items, so select items are not one per event.
            assertEquals(3, all.stream().filter(item -> item instanceof CommonSelectIssueAction).count());
            find(all, CommonOpenInIssuesListAction.class).performAction();
            // Opening the issues list names the Code Analysis tab as its first argument.
            assertEquals(SolnoTixIssuesTab.CODE_ANALYSIS, views.awaitCall("openIssuesView")[0]);
        }
    }

    /**
     * Returns the first item of the given class. orElseThrow makes a missing item fail the test
     * with NoSuchElementException.
     */
    private static ContextMenuBase find(List<ContextMenuBase> menu, Class<? extends ContextMenuBase> type) {
        return menu.stream().filter(type::isInstance).findFirst().orElseThrow();
    }
}
