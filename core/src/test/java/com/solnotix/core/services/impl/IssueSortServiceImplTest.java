/*
 * Checks that IssueSortServiceImpl keeps a tab's sort state only after the reload it requests
 * succeeds. The fake coordinator gives each reload request a fresh, unresolved future and queues
 * it, so the test decides when and how each reload ends. The fake view-state service keeps sort
 * states in a map keyed by tab.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import static com.solnotix.core.TestServices.*;
import static com.solnotix.core.models.tabs.SolnoTixIssuesTab.CODE_ANALYSIS;
import static com.solnotix.core.models.tabs.SolnoTixIssuesTab.LOCAL_VIEW;
import static org.junit.jupiter.api.Assertions.*;

/**
 * IssueSortServiceImpl keeps a tab's sort state only once the reload that applies it has succeeded.
 */
class IssueSortServiceImplTest {

    @Test
    void sortIsKeptPerTabOnlyAfterItsReloadSucceeds() {
        Deque<SettableFuture<Boolean>> reloads = new ArrayDeque<>();
        Map<SolnoTixIssuesTab, IssuesSortState> stored = new EnumMap<>(SolnoTixIssuesTab.class);
        // setIssuesSortState receives the state first and the tab second, so args[1] is the map
        // key. getIssuesSortState takes the tab alone.
        IssueSortServiceImpl sorts = new IssueSortServiceImpl(services(Map.of(
            IssueCoordinator.class, fake(IssueCoordinator.class, Map.of("requestReloadIssuesAsync", (Function<Object[], Object>) args -> {
                reloads.add(SettableFuture.create());
                return reloads.getLast();
            })),
            IssuesViewStateService.class, fake(IssuesViewStateService.class, Map.of(
                "setIssuesSortState", (Function<Object[], Object>) args -> stored.put((SolnoTixIssuesTab) args[1], (IssuesSortState) args[0]),
                "getIssuesSortState", (Function<Object[], Object>) args -> stored.get((SolnoTixIssuesTab) args[0]))))));
        IssuesSortState byType = new IssuesSortState("type", true);
        ListenableFuture<Void> sorted = sorts.sortIssuesAsync(byType, CODE_ANALYSIS);
        // While the reload is still pending, the tab has no sort state yet.
        assertNull(sorts.getLatestSortState(CODE_ANALYSIS));
        // Completing the queued reload with true finishes the sort future at once and makes byType
        // the tab's state.
        reloads.poll().set(true);
        assertTrue(sorted.isDone());
        assertEquals(byType, sorts.getLatestSortState(CODE_ANALYSIS));

        ListenableFuture<Void> failed = sorts.sortIssuesAsync(new IssuesSortState("location", false), CODE_ANALYSIS);
        // A failed reload fails the returned future, so get throws ExecutionException, and byType
        // stays in place. The local view tab never had a state.
        reloads.poll().setException(new IllegalStateException("reload failed"));
        assertThrows(ExecutionException.class, failed::get);
        assertEquals(byType, sorts.getLatestSortState(CODE_ANALYSIS));
        assertNull(sorts.getLatestSortState(LOCAL_VIEW));
    }
}
