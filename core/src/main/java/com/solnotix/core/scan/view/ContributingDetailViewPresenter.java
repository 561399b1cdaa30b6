/*
 * Shows the contributing events of the selected issue in a detail view and keeps the last issue
 * shown for each tab (code analysis, open-source analysis, team view, local view), so that
 * switching tabs restores that tab's content. A tab-selected listener registered in the
 * constructor drives switchContent. switchContent either re-renders the stored issue or shows an
 * error, then reapplies the last selected event. Callbacks bound to the view on every render route
 * event selection, dependency selection and clipboard copies to services. For remote code-analysis
 * issues, selecting an event first moves the issue's selected occurrence and re-sets the issue so
 * the editor markers follow.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.RemoteSASTIssueWrapper;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.issues.SCAIssue;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.ContributingDetailView;
import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.DefaultEventFilter;
import com.solnotix.core.services.events.types.tabs.TabSelectedEventListener;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.IssueUtils;
import com.solnotix.core.wrapper.ClipboardWrapper;
import com.google.common.util.concurrent.Futures;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContributingDetailViewPresenter extends AbstractViewPresenter<ContributingDetailView, Issue> {

    /**
     * Last issue shown on each tab, filled by updateEventsView according to the issue's runtime
     * type and tab, and read back by switchContent when that tab is selected again.
     */
    private SASTIssue codeAnalysisIssue;
    private RemoteIssue teamViewIssue;
    private RemoteIssue localViewIssue;
    private SCAIssue openSourceAnalysisIssue;
    /**
     * Last event passed to updateSelectedEvent; switchContent reapplies it after every tab switch,
     * whichever tab is chosen.
     */
    private CodeEvent cachedEvent;
    /**
     * Per-tab error flags set by showError and cleared only when updateEventsView receives a new
     * remote issue for the same tab.
     */
    private boolean teamViewDetailsHasError;
    private boolean localViewDetailsHasError;

    public ContributingDetailViewPresenter(@NotNull ServiceProvider serviceProvider,
            @Nullable ContributingDetailView view) {
        super(serviceProvider, view, null);

        serviceProvider.getService(PluginEventService.class)
                .addPluginEventListener((TabSelectedEventListener) e -> switchContent(e.getTab()),
                        DefaultEventFilter.NO_FILTER);
    }

    private void switchContent(SolnoTixIssuesTab tab) {
        switch (tab) {
        case CODE_ANALYSIS:
            updateEventsView(codeAnalysisIssue);
            break;
        case OPEN_SOURCE_ANALYSIS:
            updateEventsView(openSourceAnalysisIssue);
            break;
        case LOCAL_VIEW:
        case TEAM_VIEW:
            updateEventsOrShowError(tab);
            break;
        default:
            break;
        }

        // Runs after the content swap so the selection highlight is restored on the newly rendered
        // model, including tabs that fall into the default branch.
        updateSelectedEvent(cachedEvent);
    }

    public void updateEventsView(Issue issue) {
        // The view update is queued on the main thread, while the field caching below runs at once
        // on the caller's thread, so the stored issue is current before the view shows it.
        Fluent.beginOnMainThread().thenAsync((unused) -> {
            getView().ifPresent(view -> {
                view.setModel(issue);
                view.onEventSelected(this::eventSelected);
                view.onDependencySelected(this::selectBlackDuckDependency);

                view.setCopyToClipboardAction(
                        toClipboard -> this.getServiceProvider().getService(ClipboardWrapper.class)
                                .copyToClipboard(toClipboard));
            });
            return Futures.immediateVoidFuture();
        });

        // A null issue still clears the view through setModel(null) but keeps every stored issue
        // and error flag as it was.
        if (issue == null) {
            return;
        }

        // Remote issues are sorted by tab: any tab other than TEAM_VIEW is stored as the
        // local-view issue. Any issue that is neither remote nor SCA must be a SASTIssue, or the
        // cast throws ClassCastException.
        if (issue instanceof RemoteIssue) {
            if (issue.getTab() == SolnoTixIssuesTab.TEAM_VIEW) {
                this.teamViewIssue = (RemoteIssue) issue;
                this.teamViewDetailsHasError = false;
            }
            else {
                this.localViewIssue = (RemoteIssue) issue;
                this.localViewDetailsHasError = false;
            }
        }
        else if (issue instanceof SCAIssue) {
            this.openSourceAnalysisIssue = (SCAIssue) issue;
        }
        else {
            this.codeAnalysisIssue = (SASTIssue) issue;
        }
    }

    private void eventSelected(CodeEvent event) {
        // try to update event and marker in case of a remote code analysis issue
        if (event != null) {
            if (event.getIssue() instanceof RemoteSASTIssueWrapper) {
                updateMarkersForRemoteIssues(event);
            }
        }
        
        // Selection is forwarded even for a null event or for events of non-remote issues, which
        // skip the marker refresh.
        getServiceProvider().getService(EventSelectionService.class).selectEventAsync(event, true);
    }
    
    private void updateMarkersForRemoteIssues(CodeEvent event) {
        CodeOccurrence selectedEventOccurrence = event.getParentOccurrence();
        SASTIssue parentIssue = event.getIssue();
        
        if (selectedEventOccurrence == null || parentIssue == null) {
            return;
        }
        
        // hide the old markers of the issue's event files
        EditorService service = getServiceProvider().getService(EditorService.class);
        // Markers for every event file of the issue are hidden before the issue is re-set, so
        // markers of the previously selected occurrence do not stay visible.
        service.hideMarkersAsync(IssueUtils.getEventFilePathsFromIssue(parentIssue));
        
        // make the event's occurrence the selected one and set the issue again
        parentIssue.setSelectedOccurrence(selectedEventOccurrence);
        // Re-setting the issue on its own tab makes the coordinator apply the occurrence chosen on
        // the line above.
        getServiceProvider().getService(IssueCoordinator.class).setIssuesAsync(List.of(parentIssue), parentIssue.getTab());
    }

    private void selectBlackDuckDependency(int line, String filePath) {
    	EditorService editorService = getServiceProvider().getService(EditorService.class);
        editorService.openTextEditorAsync(filePath, line != 0 ? line : 1, false);
    }
    
    /**
     * Get the contributing detail view
     */
    public ContributingDetailView getEventView() {
        return getView().orElse(null);
    }

    public void updateSelectedEvent(@NotNull CodeEvent event) {
        this.cachedEvent = event;

        // The event is cached before the main-thread update is queued, so a tab switch in between
        // still reapplies it.
        Fluent.beginOnMainThread().then(() -> getView().ifPresent(view -> view.updateSelectedEvent(event)));
    }

    public void updateEventsLineNumbers(@NotNull List<CodeEvent> events) {
        // Unlike the other view updates, this runs on the caller's thread rather than being queued
        // on the main thread.
        getView().ifPresent(view -> view.updateEventLineNumbers(events));
    }

    private void updateEventsOrShowError(SolnoTixIssuesTab tab) {
        // An error is shown only if the flag belongs to the requested tab. Otherwise the stored
        // issue for that tab, which may be null, is rendered.
        boolean shouldShowError = (tab == SolnoTixIssuesTab.TEAM_VIEW && this.teamViewDetailsHasError)
                || (tab == SolnoTixIssuesTab.LOCAL_VIEW && this.localViewDetailsHasError);
        Issue issue = tab == SolnoTixIssuesTab.TEAM_VIEW ? this.teamViewIssue : this.localViewIssue;

        if (shouldShowError) {
            showErrorMessage();
        }
        else {
            updateEventsView(issue);
        }
    }

    public void showError(SolnoTixIssuesTab tab) {
        // The flags are sticky ORs. For example, showError(TEAM_VIEW) followed by
        // showError(LOCAL_VIEW) leaves both flags true until updateEventsView clears each one.
        this.teamViewDetailsHasError = this.teamViewDetailsHasError || tab == SolnoTixIssuesTab.TEAM_VIEW;
        this.localViewDetailsHasError = this.localViewDetailsHasError || tab == SolnoTixIssuesTab.LOCAL_VIEW;

        showErrorMessage();
    }

    private void showErrorMessage() {
        getView().ifPresent(ContributingDetailView::showErrorMessage);
    }
}
