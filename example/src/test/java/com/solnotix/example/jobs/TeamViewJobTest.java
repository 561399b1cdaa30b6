/*
 * Drives a TeamViewPresenter, installed before startup on a recorded TeamView, through five
 * stages: no server, a loaded issue table, filtering, the error for an unknown source, and a
 * cancelled refresh. The arguments of setupIssueTableCallbacks are used the way the IDE's table
 * would use them. Index 0 supplies the row count, 1 says whether another page exists, 2 returns
 * the issue at a row index, and 3 asks for the next page. rows and page depend on that order. The
 * configuration cleared at the start is restored in a finally block even when an assertion fails.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.presenters.TeamViewPresenter;
import com.solnotix.core.issues.presenters.TeamViewPresenter.Status;
import com.solnotix.core.issues.services.RemoteIssuesLoader;
import com.solnotix.core.issues.services.SourceConfigurationLoader;
import com.solnotix.core.issues.views.TeamView;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Team View, behind a refused entitlement, lists the issues of the Polaris scan that its source
 * names, its filter panel filters them and reads the stored filter back, a source that the server does not hold
 * ends in the error state (status, error link), and a refresh can be cancelled.
 */
class TeamViewJobTest {

    /**
     * Fake UI whose filters and factory recorders are read for the filter panel and the popovers.
     */
    private final CallerUi ui = new CallerUi();
    private final Recorder<TeamView> view = Recorder.of(TeamView.class);

    @Test
    @SuppressWarnings("unchecked")
    void theActiveSourceListsTheScansIssuesWhichTheFilterPanelFiltersAndAnUnknownSourceEndsInTheErrorState() throws Exception {
        try (StartedCore core = StartedCore.start(services -> {
            ui.install(services);
            services.replaceService(DialogService.class, ServerFixtures.picker(services));
            services.replaceService(IssuesViewStateService.class, ScannedProject.viewState());
            services.getService(IssuesPresenterProvider.class)
                .setTeamViewPresenter(new TeamViewPresenter(services, view.proxy, new RemoteIssuesLoader(services)));
        })) {
            // The Team View entitlement is refused, yet the stages below still load and filter
            // issues.
            assertFalse(core.get(EntitlementService.class).getCachedProductEntitlement().isEntitledToTeamView());
            GetConfigurationResponse saved = ServerFixtures.clear(core);
            try {
                // Straight after clear, the presenter shows the add-server status and disables
                // refresh.
                assertEquals(Status.INFO_ADD_SERVER, view.awaitCall("setStatusIcon")[0]);
                assertEquals(false, view.awaitCall("setRefreshButtonEnabled")[0]);

                ServerFixtures.polarisScan(core);
                ServerFixtures.signInToPolaris(core);
                ServerFixtures.applySources(core);
                // The table callbacks are kept and reused for every later stage.
                Object[] table = view.awaitCall("setupIssueTableCallbacks");
                // All five issues are paged in and reduced to file name and line, in the order the
                // table returns them.
                assertEquals(List.of("Dao.java:3", "Dao.java:5", "Dao.java:7", "Dao.java:8", "pom.xml:6"), rows(table, 5));

                ui.filters.awaitCall("setFilterList");
                // Counts the filter lists sent so far, so the wait below sees the one triggered by
                // the filter action and not an earlier one.
                int loaded = ui.filters.calls("setFilterList").size();
                ((Runnable) view.awaitCall("setFilterAction")[0]).run();
                Recorder.until(() -> ui.filters.calls("setFilterList").size() > loaded);
                ((BiConsumer<String, String>) ui.filters.awaitCall("setTextFilterAction")[0]).accept("file", "pom");
                ((Runnable) ui.filters.awaitCall("setApplyButtonAction")[0]).run();
                // The text pom on the file filter leaves only the pom.xml row.
                assertEquals(List.of("pom.xml:6"), rows(table, 1));
                // Opening the panel again must send a new list, in which the fifth filter of the
                // first named filter reads back pom.
                int shown = ui.filters.calls("setFilterList").size();
                ((Runnable) view.last("setFilterAction")[0]).run();
                Recorder.until(() -> ui.filters.calls("setFilterList").size() > shown);
                NamedFilter read = ((List<NamedFilter>) ui.filters.last("setFilterList")[0]).get(0);
                assertEquals("pom", read.getFilters().get(4).getFilterValues().get(0).getValue());

                // A single row for source app is applied, and the future must complete within 10
                // seconds. Paging then continues until the status turns to ERROR, because the
                // server holds no such source.
                assertEquals("", core.get(SourceConfigurationLoader.class).updateSources(List.of(ServerFixtures.row("app", "App")))
                    .get(10, TimeUnit.SECONDS));
                page(table, () -> view.last("setStatusIcon")[0] == Status.ERROR);
                ((Runnable) view.awaitCall("setStatusLinkAction")[0]).run();
                // The status link shows the error through the factory's default popover. Index 1
                // is the message, whose first additional content carries the 404 text.
                NotificationMessage error = (NotificationMessage) ui.factory.awaitCall("showDefaultPopover")[1];
                String problem = error.getAdditionalContentList().get(0).getContent();
                assertTrue(problem.contains("Error 404: The Polaris server holds no app"), problem);
                view.awaitCall("showPopover");

                // Counts reloads before the refresh so the wait sees the reload this refresh
                // causes.
                int reloads = view.calls("reloadTable").size();
                ((Runnable) view.awaitCall("setupRefreshButton")[0]).run();
                Recorder.until(() -> view.calls("reloadTable").size() > reloads);
                awaitStatus(Status.REFRESHING);
                ((Runnable) table[3]).run();
                // A page request was made while REFRESHING, and then the second setupRefreshButton
                // callback cancels. Only status calls made after this point are searched for
                // CANCELLED.
                int before = view.calls("setStatusIcon").size();
                ((Runnable) view.awaitCall("setupRefreshButton")[1]).run();
                Recorder.until(() -> view.calls("setStatusIcon").stream().skip(before).anyMatch(a -> a[0] == Status.CANCELLED));
            } finally {
                // Restored inside the still-open core, before try-with-resources closes it.
                ServerFixtures.restore(core, saved);
            }
        }
    }

    /** Once the table has paged in {@code count} rows, their file names and lines. */
    @SuppressWarnings("unchecked")
    private List<String> rows(Object[] table, int count) throws Exception {
        // Paging stops once the status is SUCCESS and the row count equals count. For example,
        // rows(table, 5) keeps requesting pages until five rows are present.
        page(table, () -> view.last("setStatusIcon")[0] == Status.SUCCESS && ((Supplier<Integer>) table[0]).get() == count);
        // The regex removes everything up to the last slash, so a path such as a/b/Dao.java:3
        // becomes Dao.java:3.
        return IntStream.range(0, count).mapToObj(row -> ((Function<Integer, RemoteIssue>) table[2]).apply(row))
            .map(issue -> issue.getIssueFilePathWithLineNo().replaceAll(".*/", "")).toList();
    }

    /** Asks for the next page whenever the table has one, as the IDE's table does, until {@code done}. */
    @SuppressWarnings("unchecked")
    private static void page(Object[] table, Callable<Boolean> done) throws Exception {
        Recorder.until(() -> {
            // A page is requested only when index 1 reports one, and done is checked on every
            // poll, including after the last page.
            if (((Supplier<Boolean>) table[1]).get()) {
                ((Runnable) table[3]).run();
            }
            return done.call();
        });
    }

    /**
     * Passes once the most recent status icon is the given status. Earlier statuses are ignored.
     */
    private void awaitStatus(Status status) throws Exception {
        Recorder.until(() -> !view.calls("setStatusIcon").isEmpty() && view.last("setStatusIcon")[0] == status);
    }
}
