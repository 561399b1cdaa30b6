package com.solnotix.core.services.impl;

import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.services.ServiceProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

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
        IssueSortServiceImpl sorts = new IssueSortServiceImpl(new ServiceProvider() {
            @Override
            public <T> @NotNull T getService(@NotNull Class<T> type) {
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                    if (type == IssueCoordinator.class) {
                        reloads.add(SettableFuture.create());
                        return reloads.getLast();
                    }
                    return method.getName().equals("setIssuesSortState") ? stored.put((SolnoTixIssuesTab) args[1], (IssuesSortState) args[0])
                        : stored.get((SolnoTixIssuesTab) args[0]);
                }));
            }

            @Override
            public <T> @NotNull ImmutableList<T> getProviders(@NotNull Class<T> type) {
                return ImmutableList.of();
            }
        });
        IssuesSortState byType = new IssuesSortState("type", true);
        ListenableFuture<Void> sorted = sorts.sortIssuesAsync(byType, CODE_ANALYSIS);
        assertNull(sorts.getLatestSortState(CODE_ANALYSIS));
        reloads.poll().set(true);
        assertTrue(sorted.isDone());
        assertEquals(byType, sorts.getLatestSortState(CODE_ANALYSIS));

        ListenableFuture<Void> failed = sorts.sortIssuesAsync(new IssuesSortState("location", false), CODE_ANALYSIS);
        reloads.poll().setException(new IllegalStateException("reload failed"));
        assertThrows(ExecutionException.class, failed::get);
        assertEquals(byType, sorts.getLatestSortState(CODE_ANALYSIS));
        assertNull(sorts.getLatestSortState(LOCAL_VIEW));
    }
}
