/*
 * Drives LocalViewIssueLoader.loadNextPage against a fake IssuesService whose GetIssuesListAsync
 * records each request and hands out the next queued page future. Every IssuesLoaderResult the
 * loader delivers through its callback is collected. The loader gets its columns, sort state,
 * search string, context and issues service from services(), and serviceAvailable decides at call
 * time whether the client service offers an issues service at all. RunInline makes thread switches
 * and executors run inline, so a result from an already completed page is in results before load
 * returns; a page still pending delivers its result when the test completes it.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.services.tool.Error;
import com.solnotix.controller.v1.services.issues.ColumnInfo;
import com.solnotix.controller.v1.services.issues.GetIssuesListRequest;
import com.solnotix.controller.v1.services.issues.GetIssuesListResponse;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.controller.v1.services.issues.PageInfo;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.issues.models.IssuesLoaderResult;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.tabs.strategies.TableColumnsProvider;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.ColumnModel;
import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.observables.CancellationObservable;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Where AbstractIssuesLoader's paging ("load more") ends, through the Local View's loader, with an issues service answering
 * pages: an error, a missing service, a cancelled or a superseded load (the Local View issue table's job test takes the paging itself).
 */
@ExtendWith(RunInline.class)
class AbstractIssuesLoaderTest {
    /**
     * Returned for both the severity column and the policy-violations column.
     */
    private static final ColumnModel SEVERITY = new ColumnModel(false, true, 24, "Severity", "severity", true);

    /**
     * Page futures are taken one per request, in the order queued; once the deque is empty, poll
     * gives null.
     */
    private final Deque<ListenableFuture<GetIssuesListResponse>> pages = new ArrayDeque<>();
    private final List<GetIssuesListRequest> requests = new ArrayList<>();
    private final List<IssuesLoaderResult> results = new ArrayList<>();
    /**
     * Read on every getIssuesService call, so changing it between loads takes effect for the next
     * load.
     */
    private boolean serviceAvailable = true;
    /**
     * The cast gives the lambda its target type; args[0] is the request the loader built.
     */
    private final IssuesService issues = fake(IssuesService.class, Map.of("GetIssuesListAsync", (Function<Object[], Object>) args -> {
        requests.add((GetIssuesListRequest) args[0]);
        return pages.poll();
    }));
    private final LocalViewIssueLoader loader = new LocalViewIssueLoader(services(Map.of(
        TableColumnsProvider.class, fake(TableColumnsProvider.class, Map.of("getDefaultWidth", 90, "getSeverity", SEVERITY, "getPolicyViolations", SEVERITY)),
        ControllerClientService.class, fake(ControllerClientService.class,
            Map.of("getIssuesService", (Function<Object[], Object>) args -> serviceAvailable ? Optional.of(issues) : Optional.empty())),
        AnalysisContextService.class, context(),
        IssueSortService.class, fake(IssueSortService.class, Map.of("getLatestSortState", new IssuesSortState("type", true))),
        IssuesViewStateService.class, fake(IssuesViewStateService.class, Map.of("getLocalViewUserSearchString", "md5")))));

    @Test
    void anErrorOrAMissingServiceEndsThePaging() {
        // The error page carries code 503 and a message, which the result must pass through
        // unchanged.
        pages.add(Futures.immediateFuture(GetIssuesListResponse.newBuilder()
            .setError(Error.newBuilder().setCode(503).setMessage("no server")).build()));
        loader.prepareReset();
        load(new CancellationObservable());
        assertEquals(List.of(true, "no server", 503), List.of(results.get(0).isError(), results.get(0).getError(), results.get(0).getErrorCode()));
        assertFalse(loader.hasNextPage());

        // With the service gone, the loader must fail before making any request, so the request
        // count stays at the one made for the error page.
        serviceAvailable = false;
        loader.prepareReset();
        load(new CancellationObservable());
        assertEquals("Error resolving issue service", results.get(1).getError());
        assertEquals(1, requests.size());
        assertFalse(loader.hasNextPage());
    }

    @Test
    void aCancelledLoadEmptiesTheCacheWithoutAskingTheServer() {
        // This page says more issues remain (3 in total, 2 here), so only the cancellation can end
        // the paging.
        pages.add(page(true, 3, "a", "b"));
        loader.prepareReset();
        load(new CancellationObservable());
        CancellationObservable cancelled = new CancellationObservable();
        // Cancelled before the load starts. The page deque is empty, so any request would poll
        // null; the count of 1 shows that none was made.
        cancelled.cancel();
        load(cancelled);
        assertTrue(results.get(1).isCancelled());
        assertEquals(List.of(), loaded());
        assertFalse(loader.hasNextPage());
        assertEquals(1, requests.size());
    }

    @Test
    void aSupersededLoadIsOutOfDateAndLeavesTheNewerPage() throws Exception {
        // The first load gets a page that stays pending, and the second gets one that is already
        // done.
        SettableFuture<GetIssuesListResponse> slow = SettableFuture.create();
        pages.add(slow);
        pages.add(page(false, 1, "new"));
        loader.prepareReset();
        load(new CancellationObservable());
        // Pauses between the two loads before the second one starts.
        Thread.sleep(2);
        // This load completes inline, so results.get(0) is its result, with page new, while the
        // first load is still waiting.
        load(new CancellationObservable());
        // Completing the old page now delivers results.get(1). That result must be out of date,
        // and the loaded issues must stay [new], with old neither added nor swapped in.
        slow.set(page(false, 1, "old").get());
        assertFalse(results.get(0).isOutOfDate());
        assertTrue(results.get(1).isOutOfDate());
        assertEquals(List.of("new"), loaded());
    }

    private void load(CancellationObservable cancellation) {
        // Every load uses the same scan type, flag and mode; results::add keeps the results in
        // delivery order.
        loader.loadNextPage(ScanType.SIGMA, false, ScanModeV2.MANUAL, results::add, cancellation);
    }

    private List<String> loaded() {
        // Issues are identified by their type text, which page() sets equal to the id.
        return loader.getAllLoadedIssues().stream().map(RemoteIssue::getTypeDisplayText).toList();
    }

    private static ListenableFuture<GetIssuesListResponse> page(boolean more, int total, String... types) {
        // Each page has a severity and a type column, plus one item per given type, used as both
        // id and type.
        GetIssuesListResponse.Builder page = GetIssuesListResponse.newBuilder()
            .setPageInfo(PageInfo.newBuilder().setHasNextPage(more).setTotalIssues(total))
            .addColumns(ColumnInfo.newBuilder().setId("severity").setName("Severity"))
            .addColumns(ColumnInfo.newBuilder().setId("type").setName("Type"));
        for (String type : types) {
            page.addItems(IssueListItem.newBuilder().setId(type).setType(type));
        }
        return Futures.immediateFuture(page.build());
    }
}
