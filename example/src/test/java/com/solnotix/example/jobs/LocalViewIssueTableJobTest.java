/*
 * Drives the Local View issue table end to end against a started core. It writes a 60-field Java
 * file, runs a Sigma scan on it, and builds a LocalViewPresenter on the UI thread with recorded
 * proxies for the table and the two headers. The callbacks the presenter hands to the table are
 * then called as the table widget would call them: the next-page action, the row count, the
 * has-more flag and the issue lookup. Column sorting goes through the model's sort action and
 * searches go through the filter header's callback. Each step waits for the presenter's
 * asynchronous reload with Recorder.until before asserting, and the last step stops the controller
 * server to reach the load error.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.controller.ControlService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.issues.presenters.localView.LocalViewFilterPresenter;
import com.solnotix.core.issues.presenters.localView.LocalViewPresenter;
import com.solnotix.core.issues.presenters.localView.LocalViewScanPresenter;
import com.solnotix.core.issues.services.LocalViewIssueLoader;
import com.solnotix.core.issues.views.localView.LocalView;
import com.solnotix.core.issues.views.localView.LocalViewFilterHeader;
import com.solnotix.core.issues.views.localView.LocalViewScanHeader;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.scan.NoResultsMessage;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.IssuesModel;
import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Local View's issue table in manual mode pages the last scan's issues in as the table asks for
 * more, sorts them again on a column click, covers the table when a search matches nothing, and shows
 * the load error once the controller has gone.
 */
class LocalViewIssueTableJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void issuesArePagedInSortedAgainAndANoMatchSearchIsCovered() throws Exception {
        Recorder<LocalView> table = Recorder.of(LocalView.class);
        Recorder<LocalViewFilterHeader> filterHeader = Recorder.of(LocalViewFilterHeader.class);
        Recorder<LocalViewScanHeader> scanHeader = Recorder.of(LocalViewScanHeader.class);
        try (StartedCore core = ScannedProject.start(new CallerUi()::install)) {
            StringBuilder source = new StringBuilder("class Many {\n");
            // There are 55 hard-coded password fields and 5 MD5 digests, so the scan reports 60
            // issues of two types, which the later asserts on the first row's type rely on.
            for (int i = 0; i < 60; i++) {
                source.append(i < 55 ? "  String password" + i + " = \"p" + i + "\";\n" : "  Object md" + i + " = MessageDigest.getInstance(\"MD5\");\n");
            }
            ScannedProject.write(core, "Many.java", source.append("}\n").toString());
            String config = ScannedProject.config(core, "Table Sigma", ScanType.SIGMA);
            assertEquals(ScanResult.SUCCEEDED, ScannedProject.scan(core, config, ScanType.SIGMA, LicensedToolsConfig.Type.Sigma).scanResult());

            // Manual mode is set before the presenter is created, so it already holds when the
            // presenter is built.
            core.get(IssuesViewStateService.class).setLocalViewScanMode(ScanModeV2.MANUAL);
            // The count callback may run off the test thread while Recorder.until polls this list,
            // so a thread-safe list is used.
            List<List<Integer>> counts = new CopyOnWriteArrayList<>();
            LocalViewPresenter presenter = ScannedProject.onUiThread(() -> new LocalViewPresenter(core.services, table.proxy,
                new LocalViewIssueLoader(core.services), new LocalViewScanPresenter(core.services, ScannedProject.scanHeader(scanHeader)),
                new LocalViewFilterPresenter(core.services, filterHeader.proxy)));
            presenter.setOnIssueCountChanged((loaded, total) -> counts.add(List.of(loaded, total)));
            core.get(IssuesPresenterProvider.class).setLocalViewPresenter(presenter);
            // awaitCall blocks until the presenter has made that call on the table proxy, and
            // index 0 is the call's first argument.
            Runnable nextPage = (Runnable) table.awaitCall("setOnNextPageNeededAction")[0];
            Supplier<Integer> rows = (Supplier<Integer>) table.awaitCall("setRowCountSupplier")[0];
            Supplier<Boolean> more = (Supplier<Boolean>) table.awaitCall("setHasMorePagesSupplier")[0];
            Function<Integer, RemoteIssue> issue = (Function<Integer, RemoteIssue>) table.awaitCall("setIssueSupplier")[0];
            // Paging starts only after the presenter's first reload, so the row count begins from
            // that state.
            table.awaitCall("reloadTable");

            // The first page brings 50 of the 60 rows, so more pages remain and the count callback
            // reports (50, 60).
            scrollTo(50, nextPage, rows);
            assertTrue(more.get());
            Recorder.until(() -> counts.contains(List.of(50, 60)));
            // In the default order a hard-coded credential comes first.
            assertEquals("Hard-coded credentials", issue.apply(0).getTypeDisplayText());
            assertFalse(((List<?>) table.awaitCall("updateColumns")[0]).isEmpty());
            // One more request brings the remaining 10 rows, which clears the has-more flag.
            scrollTo(60, nextPage, rows);
            assertFalse(more.get());
            // The table receives the finished scan as COMPLETE and SUCCEEDED, with null as the
            // third argument.
            assertArrayEquals(new Object[] {ScanState.COMPLETE, ScanResult.SUCCEEDED, null}, table.last("updateScanState"));

            // A column click is played through the sort action of the model given to the table.
            IssuesSortState bySeverity = new IssuesSortState("severity", true);
            ((IssuesModel<RemoteIssue>) table.awaitCall("setModel")[0]).getSortAction().accept(bySeverity);
            // A new sort empties the table and reloads from the first page.
            Recorder.until(() -> rows.get() == 0);
            scrollTo(50, nextPage, rows);
            // In the severity order a weak hash issue comes first.
            assertEquals("Weak hash algorithm", issue.apply(0).getTypeDisplayText());
            // The new sort is stored for the Local View tab and is also sent back to the table.
            assertEquals(bySeverity, core.get(IssueSortService.class).getLatestSortState(SolnoTixIssuesTab.LOCAL_VIEW));
            assertEquals(bySeverity, table.last("setSortState")[0]);

            ((Consumer<String>) filterHeader.awaitCall("setOnUserSearchStringChangedCallback")[0]).accept("no such issue");
            // A search that matches nothing also empties the table.
            Recorder.until(() -> rows.get() == 0);
            // Pages are requested until the presenter finds that no issue matches and sends its
            // cover message.
            Recorder.until(() -> {
                nextPage.run();
                return !table.calls("hideIssuesTableNoIssuesWarning").isEmpty();
            });
            // The cover message travels as the argument of that call.
            NoResultsMessage cover = (NoResultsMessage) table.awaitCall("hideIssuesTableNoIssuesWarning")[0];
            assertEquals(Messages.getMessage("LocalView_NoResults_NoFilterMatchTitle"), cover.title());
            assertTrue(cover.description().contains("no such issue"));
            // The count callback settles at (0, 0) for the empty result.
            Recorder.until(() -> counts.get(counts.size() - 1).equals(List.of(0, 0)));

            // Once the controller has gone, a load ends with the table's load error.
            core.get(ControllerClientService.class).getControlService().ifPresent(ControlService::killServer);
            ((Consumer<String>) filterHeader.awaitCall("setOnUserSearchStringChangedCallback")[0]).accept("");
            // Clearing the search starts a reload, and the paging it needs now fails because the
            // server is gone.
            Recorder.until(() -> {
                nextPage.run();
                return !table.calls("hideIssuesTableIssueLoadError").isEmpty();
            });
        }
    }

    /** Asks for more rows, as the table does when it is scrolled to its end, until it has {@code count}. */
    private static void scrollTo(int count, Runnable nextPage, Supplier<Integer> rows) throws Exception {
        // A page is requested only while the table is short. For example, scrollTo(60) after 50
        // rows makes one request, which brings the last 10.
        Recorder.until(() -> {
            if (rows.get() < count) {
                nextPage.run();
            }
            return rows.get() == count;
        });
    }
}
