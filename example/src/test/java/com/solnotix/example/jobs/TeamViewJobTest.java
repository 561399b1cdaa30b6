package com.solnotix.example.jobs;

import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.issues.presenters.TeamViewPresenter;
import com.solnotix.core.issues.presenters.TeamViewPresenter.Status;
import com.solnotix.core.issues.services.RemoteIssuesLoader;
import com.solnotix.core.issues.services.SourceConfigurationLoader;
import com.solnotix.core.issues.views.TeamView;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 12: the Team View table, behind a refused entitlement, with the stand-in's server errors (status, error link, cancel).
 */
class TeamViewJobTest {

    private final CallerUi ui = new CallerUi();
    private final Recorder<TeamView> view = Recorder.of(TeamView.class);

    @Test
    void withoutAServerTheStatusAsksForOneAndAServerSourceEndsInTheErrorState() throws Exception {
        try (StartedCore core = StartedCore.start(services -> {
            ui.install(services);
            services.replaceService(IssuesViewStateService.class, ScannedProject.viewState());
            services.getService(IssuesPresenterProvider.class)
                .setTeamViewPresenter(new TeamViewPresenter(services, view.proxy, new RemoteIssuesLoader(services)));
        })) {
            assertFalse(core.get(EntitlementService.class).getCachedProductEntitlement().isEntitledToTeamView());
            GetConfigurationResponse saved = ServerFixtures.configuration(core);
            try {
                assertEquals(Status.INFO_ADD_SERVER, view.awaitCall("setStatusIcon")[0]);
                assertEquals(false, view.awaitCall("setRefreshButtonEnabled")[0]);

                ServerFixtures.signInToPolaris(core);
                assertEquals("", core.get(SourceConfigurationLoader.class).updateSources(List.of(ServerFixtures.row("app", "App")))
                    .get(10, TimeUnit.SECONDS));
                Object[] table = view.awaitCall("setupIssueTableCallbacks");
                view.awaitCall("reloadTable");
                ((Runnable) table[3]).run();
                awaitStatus(Status.ERROR);
                assertTrue(ui.filters.awaitCall("setError")[0].toString().contains("reaches no analysis server"));

                ((Runnable) view.awaitCall("setStatusLinkAction")[0]).run();
                NotificationMessage error = (NotificationMessage) ui.factory.awaitCall("showDefaultPopover")[1];
                String problem = error.getAdditionalContentList().get(0).getContent();
                assertTrue(problem.contains("Error 503: The stand-in controller reaches no analysis server"), problem);
                view.awaitCall("showPopover");

                int reloads = view.calls("reloadTable").size();
                ((Runnable) view.awaitCall("setupRefreshButton")[0]).run();
                Recorder.until(() -> view.calls("reloadTable").size() > reloads);
                awaitStatus(Status.REFRESHING);
                ((Runnable) table[3]).run();
                int before = view.calls("setStatusIcon").size();
                ((Runnable) view.awaitCall("setupRefreshButton")[1]).run();
                Recorder.until(() -> view.calls("setStatusIcon").stream().skip(before).anyMatch(a -> a[0] == Status.CANCELLED));
            } finally {
                ServerFixtures.restore(core, saved);
            }
        }
    }

    private void awaitStatus(Status status) throws Exception {
        Recorder.until(() -> !view.calls("setStatusIcon").isEmpty() && view.last("setStatusIcon")[0] == status);
    }
}
