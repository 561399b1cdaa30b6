/*
 * Checks that the status view presenter binds to a view handed over by a replacement ViewService.
 * It also checks that the tool-window tab stored before startup is selected again once the core
 * starts. IdeViews stands in for the IDE: its tab calls go to a recorder's proxy, and
 * createStatusView passes CallerUi's fake status view to StatusViewPresenterProvider. The test
 * then navigates once through the provider and once through the callback the presenter registered
 * on the view, and counts the show call each one causes.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.tabs.SolnoTixTab;
import com.solnotix.core.models.view.ErrorStateEnum;
import com.solnotix.core.models.view.StatusView;
import com.solnotix.core.models.view.StatusViewTabEnum;
import com.solnotix.core.services.AbstractViewService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ViewService;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The IDE's status view is bound through its provider to the Notifications and Products tabs,
 * and the last tool-window tab is restored on startup.
 */
class StatusViewJobTest {

    @Test
    void statusViewBindsBothTabsShowsTheErrorStateAndOpensTheTabAskedFor() throws Exception {
        CallerUi fakes = new CallerUi();
        Recorder<ViewService> views = Recorder.of(ViewService.class);
        try (StartedCore core = StartedCore.start(services -> {
            fakes.install(services);
            // The tab is stored inside the setup callback, before startup runs, so startup finds
            // TEAM_VIEW and asks the view service to select it.
            services.getService(PluginStateService.class).setSelectedSolnoTixToolWindowTab(SolnoTixTab.TEAM_VIEW);
            // The replacement must be installed before startup so that the startup tab selection
            // already reaches IdeViews and its recorder.
            services.replaceService(ViewService.class, new IdeViews(services, views, fakes.statusView));
        })) {
            // Index 0 of the recorded call is the tab argument that startup passed.
            assertEquals(SolnoTixTab.TEAM_VIEW, views.awaitCall("selectSolnoTixToolWindowTab")[0]);

            // Binding happens only here, so the presenter's setup calls awaited below cannot
            // appear before this line.
            core.get(ViewService.class).createStatusView();
            // The first argument of setOnNavigationPanelSelectionAction is the callback the UI
            // would invoke on a tab click. It is kept so it can be fired by hand further down.
            @SuppressWarnings("unchecked")
            Consumer<StatusViewTabEnum> navigate = (Consumer<StatusViewTabEnum>) fakes.status.awaitCall("setOnNavigationPanelSelectionAction")[0];
            fakes.notificationsTab.awaitCall("setOnMouseClickAction");
            fakes.productsTab.awaitCall("setOnContactSupportLinkClickedAction");
            // With no project open, the presenter's first warning message is NoProjectOpen.
            assertEquals(ErrorStateEnum.NoProjectOpen, fakes.status.awaitCall("updateWarningMessage")[0]);

            // Opening PRODUCTS through the provider and NOTIFICATIONS through the stored callback
            // must each produce exactly one matching show call.
            core.get(StatusViewPresenterProvider.class).openSelectedNavigationPanel(StatusViewTabEnum.PRODUCTS);
            assertEquals(1, fakes.status.calls("showProductsTabView").size());
            navigate.accept(StatusViewTabEnum.NOTIFICATIONS);
            assertEquals(1, fakes.status.calls("showNotificationsTabView").size());
            assertSame(fakes.statusView, core.get(StatusViewPresenterProvider.class).getStatusView());
        }
    }

    /**
     * The IDE's tool window: it records the tabs selected and builds the status view on request.
     */
    private static final class IdeViews extends AbstractViewService {
        /**
         * Receives every tab selection and opening so the test can await those calls and read
         * their arguments.
         */
        private final Recorder<ViewService> views;
        /**
         * CallerUi's fake view, which the provider must later report as its status view.
         */
        private final StatusView statusView;

        IdeViews(ServiceProvider services, Recorder<ViewService> views, StatusView statusView) {
            super(services);
            this.views = views;
            this.statusView = statusView;
        }

        @Override
        public void selectSolnoTixToolWindowTab(SolnoTixTab tab) {
            views.proxy.selectSolnoTixToolWindowTab(tab);
        }

        @Override
        public void openSolnoTixToolWindowTab(SolnoTixTab tab) {
            views.proxy.openSolnoTixToolWindowTab(tab);
        }

        /**
         * Issue, contributing-details and team views are not needed by this test, so these
         * overrides do nothing.
         */
        @Override
        public void openIssuesView(SolnoTixIssuesTab tab) {
        }

        @Override
        public void openContributingDetailsView() {
        }

        @Override
        public void createSASTIssuesView() {
        }

        @Override
        public void createSCAIssuesView() {
        }

        @Override
        public void createTeamView() {
        }

        @Override
        public void createStatusView() {
            // Fetches the provider from the service provider at call time, so the instance running
            // in the started core is the one that gets bound.
            getServiceProvider().getService(StatusViewPresenterProvider.class).bindToStatusView(statusView);
        }
    }
}
