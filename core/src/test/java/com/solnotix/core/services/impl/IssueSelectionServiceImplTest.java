/*
 * Drives IssueSelectionServiceImpl through a registry of fakes whose answers come from mutable
 * fields. The tab service reports activeTab. The coordinator returns coordinated only for the code
 * analysis tab, and the presenter provider returns the Table only for that tab. The selection
 * service and a real EventSelectionServiceImpl are registered in the same registry, so anything
 * that looks them up through services reaches these instances. Each test sets the coordinator's
 * issues and the table's rows, then steps or sets the selection and reads it back per tab.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.issues.SelectionType;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.IssuesModelImpl;
import com.solnotix.core.models.view.IssuesView;
import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.scan.view.AbstractIssuesViewPresenter;
import com.solnotix.core.scan.view.ContributingDetailViewPresenter;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.ContributingDetailPresenterProvider;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.util.concurrent.Futures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Selecting and stepping through issues per tab: which tabs, where it starts, wrapping, and the selection types.
 */
@ExtendWith(RunInline.class)
class IssueSelectionServiceImplTest {

    private static final SolnoTixIssuesTab CODE = SolnoTixIssuesTab.CODE_ANALYSIS;
    /**
     * The hard-selection test reads a second event from first's event list, so first must keep
     * more than one event.
     */
    private final SASTIssue first = issue("a", "/src/A.java", 3, 4);
    private final SASTIssue second = issue("b", "/src/B.java", 9);
    /**
     * Held in a reference so a test can change what the fake tab service reports between calls;
     * null means there is no active tab.
     */
    private final AtomicReference<SolnoTixIssuesTab> activeTab = new AtomicReference<>(CODE);
    /**
     * This is what the fake coordinator returns for the code analysis tab. It starts empty, so
     * navigation finds nothing until a test sets it.
     */
    private final AtomicReference<ImmutableListMultimap<String, Issue>> coordinated = new AtomicReference<>(ImmutableListMultimap.of());
    private final Map<Class<?>, Object> registry = new HashMap<>();
    private final ServiceProvider services = services(registry);
    private final IssueSelectionServiceImpl selection = new IssueSelectionServiceImpl(services);
    private Table table;

    /**
     * The provider and the selection service were built from registry in the field initialisers,
     * before this constructor runs, so the fakes must go into that same map and not a new one.
     */
    IssueSelectionServiceImplTest() {
        registry.put(IssueTabService.class, fake(IssueTabService.class, Map.of("getActiveTab", (Function<Object[], Object>) args -> activeTab.get())));
        registry.put(IssueCoordinator.class, fake(IssueCoordinator.class, Map.of("getIssuesForTab", (Function<Object[], Object>) args ->
            args[0] == CODE ? coordinated.get() : ImmutableListMultimap.of())));
        registry.put(EditorService.class, fake(EditorService.class, Map.of("openTextEditorAsync", Futures.immediateFuture(true))));
        // The lambda reads table when it is called, not when it is registered, so the field still
        // being null at this point does no harm.
        registry.put(IssuesPresenterProvider.class, fake(IssuesPresenterProvider.class,
            Map.of("getIssuesViewPresenterForTab", (Function<Object[], Object>) args -> args[0] == CODE ? table : null)));
        registry.put(ContributingDetailPresenterProvider.class, fake(ContributingDetailPresenterProvider.class,
            Map.of("getContributingDetailViewPresenter", new ContributingDetailViewPresenter(services, null))));
        registry.put(com.solnotix.core.scan.IssueSelectionService.class, selection);
        registry.put(EventSelectionService.class, new EventSelectionServiceImpl(services));
        // Built last, after every service is in the registry, because the presenter is handed
        // services when it is constructed.
        table = new Table(services);
    }

    @Test
    void navigationActsOnlyInTheCodeAndOpenSourceTabsAndNeedsIssues() {
        // The table has rows but the coordinator still reports none, so this first step must leave
        // the selection empty.
        table.updateIssues(List.of(first, second));
        selection.selectNextIssue();
        assertNull(selection.getSelectedIssueId(CODE));
        coordinated.set(ImmutableListMultimap.of("/src/A.java", first, "/src/B.java", second));
        // Issues are now available, yet a missing active tab and then the team view tab must each
        // ignore the step.
        activeTab.set(null);
        selection.selectNextIssue();
        activeTab.set(SolnoTixIssuesTab.TEAM_VIEW);
        selection.selectPreviousIssue();
        assertNull(selection.getSelectedIssueId(CODE));
    }

    @Test
    void withoutASelectionNextStartsAtTheFirstIssueAndBothWrapAtTheEnds() {
        // Trace: with no selection, next picks a, then next picks b. Next from the last issue
        // wraps to a, and previous from the first wraps back to b.
        coordinated.set(ImmutableListMultimap.of("/src/A.java", first, "/src/B.java", second));
        table.updateIssues(List.of(first, second));
        selection.selectNextIssue();
        assertEquals("a", selection.getSelectedIssueId(CODE));
        selection.selectNextIssue();
        assertEquals("b", selection.getSelectedIssueId(CODE));
        selection.selectNextIssue();
        assertEquals("a", selection.getSelectedIssueId(CODE));
        selection.selectPreviousIssue();
        assertEquals("b", selection.getSelectedIssueId(CODE));
    }

    @Test
    void softSelectionsCountAsSelectedButNotAsHardAndClearingEndsInNone() {
        // A soft selection yields an id but no hard-selected issue, and it does not mark the main
        // event as selected.
        selection.setSelectedIssue(first, CODE, SelectionType.SOFT);
        assertEquals("a", selection.getSelectedIssueId(CODE));
        assertNull(selection.getHardSelectedIssue(CODE));
        assertFalse(selection.isSelectedMainEvent(first.getMainEvent()));

        // Only the hard selection marks the main event, and the issue's second event stays
        // unselected.
        selection.setSelectedIssue(first, CODE, SelectionType.HARD);
        assertTrue(selection.isSelectedMainEvent(first.getMainEvent()));
        assertFalse(selection.isSelectedMainEvent(first.getEventsList().get(1)));
        // A hard selection in another tab, made before the reset, shows that the reset leaves that
        // tab alone. Meanwhile the code analysis tab returns to NONE and the selected event is
        // cleared.
        selection.setSelectedIssue(second, SolnoTixIssuesTab.TEAM_VIEW, SelectionType.HARD);
        selection.resetAsync();
        assertEquals(SelectionType.NONE, selection.getIssueSelectionState(CODE).getSelectionType());
        assertNull(selection.getSelectedIssue(CODE));
        assertNull(services.getService(EventSelectionService.class).getSelectedEvent());
        assertSame(second, selection.getHardSelectedIssue(SolnoTixIssuesTab.TEAM_VIEW));
    }

    /** The code analysis table: a presenter with its model and a view that answers nothing. */
    private static final class Table extends AbstractIssuesViewPresenter<IssuesView<Issue>, Issue> {
        /**
         * The raw IssuesView fake is passed where IssuesView<Issue> is expected, which is why the
         * unchecked warning is suppressed.
         */
        @SuppressWarnings("unchecked")
        Table(ServiceProvider services) {
            super(services, fake(IssuesView.class, Map.of()), new IssuesModelImpl<>());
        }

        @Override
        protected void sortIssues(IssuesSortState state) {
        }

        @Override
        protected boolean isEntitledForView() {
            return false;
        }

        @Override
        protected CSLogger initLogger() {
            return Logger.getLogger(Table.class);
        }

        /**
         * Ties the table to the code analysis tab, the only tab for which the provider fake hands
         * it out.
         */
        @Override
        protected SolnoTixIssuesTab getTab() {
            return CODE;
        }

        @Override
        protected void setWarningMessageComponent() {
        }
    }
}
