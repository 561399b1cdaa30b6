package com.solnotix.core.services.impl;

import com.solnotix.core.issues.models.RemoteIssueDetails;
import com.solnotix.core.issues.services.RemoteDetailsLoader;
import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.Component;
import com.solnotix.core.models.issues.ComponentOccurrence;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.issues.SCAIssue;
import com.solnotix.core.models.issues.SelectionType;
import com.solnotix.core.models.scan.IssueSelectionState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.SidePanelContentTypeEnum;
import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.scan.view.AbstractIssuesViewPresenter;
import com.solnotix.core.scan.view.ContributingDetailViewPresenter;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ViewService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.ContributingDetailPresenterProvider;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.utils.IssueUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps one selection state per issues tab and drives the editor markers, the details panel and
 * the contributing-events view when the selection changes. A tab's selection is HARD, SOFT or
 * NONE, and most lookups here count only HARD.
 */
public class IssueSelectionServiceImpl extends ProviderBase implements IssueSelectionService, PlugInStateProvider {

	private static final CSLogger logger = Logger.getLogger(IssueSelectionServiceImpl.class.getName());
	private static final String invalidIdMessage = "Invalid Issue ID \"{0}\" provided.  Only null and IDs matching issues are allowed.";

	/**
	 * Every tab starts with no issue and NONE, so every lookup returns null until something is
	 * selected.
	 */
	private final IssueSelectionState sastIssueSelectionState = new IssueSelectionState(SolnoTixIssuesTab.CODE_ANALYSIS,
			SelectionType.NONE);
	private final IssueSelectionState scaIssueSelectionState = new IssueSelectionState(
			SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS, SelectionType.NONE);
	private final IssueSelectionState teamViewSelectionState = new IssueSelectionState(SolnoTixIssuesTab.TEAM_VIEW,
			SelectionType.NONE);
	private final IssueSelectionState localViewSelectionState = new IssueSelectionState(SolnoTixIssuesTab.LOCAL_VIEW,
				SelectionType.NONE);

	public IssueSelectionServiceImpl(@NotNull ServiceProvider serviceProvider) {
		super(serviceProvider);
	}

	// ========== Public API ==========
	// ================================

	@Override
	@NotNull
	public ListenableFuture<Void> selectIssueAsync(@Nullable Issue issue, Boolean shouldFocus, @NotNull SolnoTixIssuesTab tab) {
		// If issue is already selected no need to call selectIssueAsync
		// This is a bit of an inconvenience. Ex: clearing out all findings, deleting
		// one and then trying to re-select it right away without looking at a different
		// file in between will not get two markers showing.
		// LATER not really worried when re-selecting the same issue though
		if (issue == null) {
			// A null issue does nothing; it does not clear the selection.
			return MoreFutures.immediateNull();
		} else if (isSelectedIssue(issue)) {
			// LATER this check can be more robust -- it won't change the detail view if
			// you've selected an issue, selected something else, re-selected the issue from
			// navigation, and the panel goes into the wrong mode
			AbstractIssuesViewPresenter presenter = getIssuesViewPresenterForTool(tab);
			// Reselecting the hard-selected issue only switches the side panel back to the detail
			// view. It does not reopen the editor or redraw markers.
			if (presenter != null) {
				presenter.switchDetailsContent(SidePanelContentTypeEnum.DETAIL_VIEW);
			}
		} else {
			return selectIssueAndOpenEditorAsync(issue, shouldFocus, tab);
		}
		return MoreFutures.immediateNull();
	}

	@Override
	public void refreshSelectedIssueAsync(boolean shouldFocus, @NotNull SolnoTixIssuesTab tab) {
		// Does nothing unless the given tab has a hard selection.
		Issue selected = getHardSelectedIssue(tab);
		if (selected == null) {
			return;
		}

		selectIssueAndOpenEditorAsync(selected, shouldFocus, tab);
	}

	@Override
	public void selectNextIssue() {
		// Keyboard navigation works only in the code analysis and open source tabs.
		if (getActiveTab() == null || getActiveTab() != SolnoTixIssuesTab.CODE_ANALYSIS &&
				getActiveTab() != SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS) {
			return;
		}

		// With no selection, navigation starts at the first non-null issue in the tab's issue map
		// order.
		if (StringUtils.isEmpty(getSelectedIssueId(getActiveTab()))) {
			Optional<Issue> issue = getFirstIssue(getActiveTab());

			issue.ifPresent(value -> selectIssueAsync(value, false, getActiveTab()));
		} else {
			AbstractIssuesViewPresenter presenter = getIssuesViewPresenterForTool(getActiveTab());
			if (presenter != null) {
				presenter.selectNextIssueAsync(getSelectedIssue(getActiveTab()));
			}
		}
	}

	@Override
	public void selectPreviousIssue() {
		if (getActiveTab() == null || getActiveTab() != SolnoTixIssuesTab.CODE_ANALYSIS &&
				getActiveTab() != SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS) {
			return;
		}

		Optional<Issue> issue = Optional.ofNullable(getSelectedIssue(getActiveTab()));

		// With no selection, stepping back starts from the first issue.
		if (StringUtils.isEmpty(getSelectedIssueId(getActiveTab()))) {
			issue = getFirstIssue(getActiveTab());
		}

		issue.ifPresent(value -> {
			AbstractIssuesViewPresenter presenter = getIssuesViewPresenterForTool(getActiveTab());
			if (presenter != null) {
				presenter.selectPreviousIssueAsync(value);
			}
		});
	}

	@Override
	public void selectPreviousIssue(CodeEvent e) {
		SolnoTixIssuesTab tab = e.getIssue().getTab();
		if (tab != getActiveTab()) {
			// Opens the event's tab first so the navigation acts on the tab being shown.
			getServiceProvider().getService(ViewService.class).openIssuesView(tab);
		}

		Optional<Issue> issue = Optional.ofNullable(getSelectedIssue(tab));

		if (StringUtils.isEmpty(getSelectedIssueId(tab))) {
			issue = getFirstIssue(tab);
		}

		issue.ifPresent(value -> {
			AbstractIssuesViewPresenter presenter = getIssuesViewPresenterForTool(tab);
			if (presenter != null) {
				presenter.selectPreviousIssueAsync(value);
			}
		});
	}

	@Override
	public String getSelectedIssueId(@NotNull SolnoTixIssuesTab tab) {
		IssueSelectionState issueSelectionState = getIssueSelectionState(tab);
		Issue selected = issueSelectionState.getIssue();
		// Returns null unless the selection is HARD or SOFT.
		if (selected == null || !(issueSelectionState.getSelectionType() == SelectionType.HARD
				|| issueSelectionState.getSelectionType() == SelectionType.SOFT)) {
			return null;
		}

		return selected.getIssueId();
	}

	@Override
	public IssueSelectionState getIssueSelectionState(@NotNull SolnoTixIssuesTab tab) {
		switch (tab) {
			case CODE_ANALYSIS:
				return sastIssueSelectionState;
			case OPEN_SOURCE_ANALYSIS:
				return scaIssueSelectionState;
			case TEAM_VIEW:
				return teamViewSelectionState;
			default:
				// Any tab not listed above shares the local view state.
				return localViewSelectionState;
		}
	}

	@Override
	@NotNull
	public ListenableFuture<String> getSelectedIssueIdAsync(SolnoTixIssuesTab tab) {
		return Futures.immediateFuture(getSelectedIssueId(tab));
	}

	@Override
	public boolean isSelectedMainEvent(CodeEvent event) {
		SolnoTixIssuesTab tab = event.getIssue().getTab();

		if (!event.isMainEvent()) return false;

		if (StringUtils.isEmpty(getHardSelectedIssueId(tab))) return false;

		String selectedIssue = getHardSelectedIssueId(tab);
		if (selectedIssue == null) return false;

		return selectedIssue.equals(event.getIssue().getIssueId());
	}

	@Override
	public void selectNextIssue(CodeEvent e) {
		SolnoTixIssuesTab tab = e.getIssue().getTab();
		if (tab != getActiveTab()) {
			getServiceProvider().getService(ViewService.class).openIssuesView(tab);
		}

		if (StringUtils.isEmpty(getSelectedIssueId(tab))) {
			Optional<Issue> issue = getFirstIssue(tab);

			issue.ifPresent(i -> selectIssueAsync(i, false, tab));
		} else {
			AbstractIssuesViewPresenter presenter = getIssuesViewPresenterForTool(tab);
			if (presenter != null) {
				presenter.selectNextIssueAsync(getSelectedIssue(tab));
			}
		}
	}

	@Override
	public Issue getHardSelectedIssue(SolnoTixIssuesTab tab) {
		if (tab == null) {
			return null;
		}
		IssueSelectionState issueSelectionState = getIssueSelectionState(tab);
		// A SOFT or NONE selection gives null.
		return issueSelectionState.getSelectionType().equals(SelectionType.HARD) ? issueSelectionState.getIssue() : null;
	}

	@Override
	public Issue getSelectedIssue(@NotNull SolnoTixIssuesTab tab) {
		IssueSelectionState issueSelectionState = getIssueSelectionState(tab);
		if (!issueSelectionState.getSelectionType().equals(SelectionType.HARD)
				&& !issueSelectionState.getSelectionType().equals(SelectionType.SOFT)) {
			return null;
		}

		return issueSelectionState.getIssue();
	}

	@Override
	@NotNull
	public ListenableFuture<Void> resetAsync() {
		// Only these two tabs are cleared; team and local view selections are kept.
		setSelectedIssue(null, SolnoTixIssuesTab.CODE_ANALYSIS, SelectionType.HARD);
		setSelectedIssue(null, SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS, SelectionType.HARD);

		return MoreFutures.immediateNull();
	}

	/**
	 * Stores the selected issue and loads remote details if needed.
	 * @param issue     the issue to select
	 * @param tab   the tab the issue comes from
	 * @param selectionType the type of selection (hard, soft, none).
	 */
	@Override
	public void setSelectedIssue(Issue issue, @NotNull SolnoTixIssuesTab tab, SelectionType selectionType) {
		// An identical reselection of the same occurrence changes nothing and does not reload
		// remote details.
		Issue selected = getHardSelectedIssue(tab);
		// Normal, non-remote cases
		if (issue != null
				&& issue.areEqual(selected)
				&& !differentOccurrence(issue, selected)) {
			return;
		}

		IssueSelectionState issueSelectionState = getIssueSelectionState(tab);
		issueSelectionState.setIssueSelection(issue, selectionType);

		if (issue == null) {
			// Deselect all events
			getServiceProvider().getService(EventSelectionService.class).updateCachedSelectedEvent(null);
			// Clearing always ends in NONE, whatever selectionType the caller passed.
			issueSelectionState.setIssueSelection(null, SelectionType.NONE);
		} else {
			// An event the user already selected is kept; the main event is only the default.
			if (getServiceProvider().getService(EventSelectionService.class).getSelectedEvent() == null
					&& issue instanceof SASTIssue) {
				// For SAST, select the main event by default
				SASTIssue sastIssue = (SASTIssue) issue;
				getServiceProvider().getService(EventSelectionService.class)
						.updateCachedSelectedEvent(sastIssue.getMainEvent());
			}
		}
		updateDetailsAndContributingEvents(tab, issue);

		// Remote issues without details get them loaded on a background thread; this waits for the result.
		if (issue instanceof RemoteIssue && !((RemoteIssue) issue).hasDetails()) {
			final RemoteDetailsLoader detailsLoader = new RemoteDetailsLoader(getServiceProvider());
			final Issue finalIssue = issue;
			final RemoteIssue remoteIssue = (RemoteIssue) issue;
			try {
				// join blocks the calling thread until the remote details load and the callback
				// below have both finished.
				Fluent.beginOnBackgroundThread()
						.thenAsync(input -> detailsLoader.loadDetails(remoteIssue))
						.then((Consumer<RemoteDetailsLoader.RemoteIssueDetailsResult>) result -> {
							// Ensure that the user hasn't moved on before updating details.  Note that
							// a selected issue here may be null because the user may have clicked on a
							// different panel or tab to deselect it.  Of course, if the user selects
							// something else AND comes back, the user is given the benefit of the doubt
							// and the details are updated anyway.
							if (getHardSelectedIssue(tab) != null && getHardSelectedIssue(tab).equals(finalIssue)) {
								if (result.isError()) {
									updateDetailsAndContributingEventsWithError(tab, result.getErrorMessage());
								} else {
									updateDetailsAndContributingEvents(tab, finalIssue);
									// Selecting the issue again now that it has details places its
									// main event and markers.
									selectIssueAndOpenEditorAsync(finalIssue, true, tab);
								}
							}
						}).join();
			} catch (ExecutionException e) {
				logger.warn("internal error while retrieving issue details", e);
				updateDetailsAndContributingEventsWithError(tab, Messages.getMessage("RemoteIssueDetailsInternalError"));
			}
		}
	}

	private void updateDetailsAndContributingEventsWithError(SolnoTixIssuesTab tab, String errorMessage) {
		AbstractIssuesViewPresenter presenter = getIssuesViewPresenterForTool(tab);
		if (presenter != null) {
			presenter.showDetailsError(errorMessage);
		}
		getContributingDetailPresenter().showError(tab);
	}

	private void updateDetailsAndContributingEvents(SolnoTixIssuesTab tab, Issue issue) {
		// Update the details panel of the issue view for tab
		AbstractIssuesViewPresenter presenter = getIssuesViewPresenterForTool(tab);
		if (presenter != null) {
			presenter.updateIssueDetailsView(issue);
		}

		// only update the tab that is currently visible; mainly this prevents
		// side effects like updating the selection during refresh functions
		// from triggering the wrong tab's details to display in a case where
		// the user is not currently looking at the tab with the selected finding
		if (tab == getActiveTab()) {
			getContributingDetailPresenter().updateEventsView(issue);

			// Update selection in navigation table/details panel
			CodeEvent selectedEvent = getServiceProvider().getService(EventSelectionService.class).getSelectedEvent();
			if (selectedEvent != null) {
				getContributingDetailPresenter().updateSelectedEvent(selectedEvent);
			}
		}

		if (issue instanceof RemoteIssue && !issue.getDomain().equals(Domain.SCA)) {
			// Put the non-SCA remote issue into the issue list of the tab
			getServiceProvider().getService(IssueCoordinator.class).setIssuesAsync(Collections.singletonList(issue), tab);
		}
	}

	private String getHardSelectedIssueId(@NotNull SolnoTixIssuesTab tab) {
		IssueSelectionState issueSelectionState = getIssueSelectionState(tab);
		Issue selected = issueSelectionState.getIssue();
		if (selected == null || !(issueSelectionState.getSelectionType() == SelectionType.HARD)) {
			return null;
		}

		return selected.getIssueId();
	}

	private boolean isSelectedIssue(Issue issue) {
		SolnoTixIssuesTab tab = issue.getTab();
		// LATER not sure what value there is in this boolean code -- selectionType always seems to be HARD when isSelectedIssue is called
		IssueSelectionState issueSelectionState = getIssueSelectionState(tab);
		return Objects.equals(issueSelectionState.getIssue(), issue)
				&& Objects.equals(issueSelectionState.getSelectionType(), SelectionType.HARD);
	}

	private ListenableFuture<Void> selectIssueAndOpenEditorAsync(Issue issue, boolean shouldFocus, @NotNull SolnoTixIssuesTab tab) {
		ListenableFuture<Void> selectIssue = doSelectIssueAsync(issue, tab);

		if (issue instanceof SCAIssue) {
			Component component = (Component) issue;
			if (component.getOccurrences().isEmpty()) {
				// just in case there wasn't an occurrence to open
				return MoreFutures.transformAsync(selectIssue, input -> MoreFutures.immediateNull());
			}
			EditorService editorService = getServiceProvider().getService(EditorService.class);
			int lineNumber = ((ComponentOccurrence) component.getOccurrences().get(0)).getLineNumber();
			// Line numbers of 0 or less open at line 1, for example 0 becomes 1.
			lineNumber = lineNumber > 0?lineNumber : 1;
			// The editor opening starts now, alongside the selection, and is not ordered after it.
			// The returned future waits for both.
			ListenableFuture<Boolean> openEditor = editorService.openTextEditorAsync(((ComponentOccurrence) component.getOccurrences().get(0)).getFilePath(), lineNumber, shouldFocus);
			return MoreFutures.transformAsync(selectIssue, input ->
					MoreFutures.transformAsync(openEditor, isOpened -> MoreFutures.immediateNull()));
		}
		if (issue instanceof RemoteIssue) {
			RemoteIssue remoteIssue = (RemoteIssue)issue;
			RemoteIssueDetails remoteIssueDetails = remoteIssue.getDetails();
			// A remote issue without details passes a null event to the event selection.
			CodeEvent event = remoteIssueDetails != null ? remoteIssueDetails.getMainEvent() : null;
			return MoreFutures.transformAsync(selectIssue, input ->
				getServiceProvider().getService(EventSelectionService.class).selectEventAsync(event, shouldFocus));
		}
		// Everything that is neither SCA nor remote is handled as SAST from here on.
		SASTIssue sastIssue = IssueUtils.getAsSastIssue(issue);
		CodeEvent event = sastIssue.getMainEvent();
		return MoreFutures.transformAsync(selectIssue, input ->
			getServiceProvider().getService(EventSelectionService.class).selectEventAsync(event, shouldFocus));
	}

	private SolnoTixIssuesTab getActiveTab() {
		return getServiceProvider().getService(IssueTabService.class).getActiveTab();
	}

	private Optional<Issue> getFirstIssue(@NotNull SolnoTixIssuesTab tab) {
		for (Issue i : getIssuesByType(tab).values()) {
			if (i != null) {
				return Optional.of(i);
			}
		}

		return Optional.empty();
	}

	private ImmutableListMultimap<String, Issue> getIssuesByType(SolnoTixIssuesTab tab) {
		return getServiceProvider().getService(IssueCoordinator.class).getIssuesForTab(tab);
	}

	@Nullable
	private AbstractIssuesViewPresenter getIssuesViewPresenterForTool(SolnoTixIssuesTab view) {
		return getServiceProvider().getService(IssuesPresenterProvider.class).getIssuesViewPresenterForTab(view);
	}

	private ListenableFuture<Void> doSelectIssueAsync(Issue issue, @NotNull SolnoTixIssuesTab tab) {
		// Read the old selection before setSelectedIssue below replaces it. Reading it afterwards
		// would give the new issue, and the old issue's markers would never be hidden.
		Issue oldSelectedIssue = getHardSelectedIssue(tab);
		List<ListenableFuture<Void>> showEventFutures = new ArrayList<>();
		List<ListenableFuture<Void>> hideEventFutures = new ArrayList<>();
		EditorService editorService = getServiceProvider().getService(EditorService.class);

		// Fails the future with the issue ID in the message when no issue in this tab is keyed by
		// the issue's file. In that case the selection and markers are left unchanged.
		if (!hasIssuesForFile(issue.getMainEventOrFirstOccurrenceFilePath(), tab)) {
			return Futures.immediateFailedFuture(new IllegalStateException(MessageFormat.format(invalidIdMessage, issue.getIssueId())));
		}

		// Select the new issue before performing other tasks to ensure that issue
		// remains selected for those tasks.
		setSelectedIssue(issue, tab, SelectionType.HARD);

		/*  In the case where both the old/new issues have findings in the same file, the decorator will wipe all
		 	the events from the old analysis, including events that shouldn't be hidden or shown for the new selection.
			First, hide the affected events in every file, then show the needed ones in doSelect.
		*/
		Set<String> affectedPaths = new HashSet<>(IssueUtils.getEventFilePathsFromIssue(issue));
		if (oldSelectedIssue != null) {
			affectedPaths.addAll(IssueUtils.getEventFilePathsFromIssue(oldSelectedIssue));
		}

		for (String eventPath : affectedPaths) {
			ImmutableList<CodeEvent> eventsList = getEventsToHideOnSelectIssue(issue, oldSelectedIssue, eventPath, tab);
			hideEventFutures.add(editorService.hideMarkersAsync(eventsList, eventPath));
		}

		// Runs only after every hide has finished, which is also why showEventFutures is filled
		// here. Showing before a hide on the same file completes would let the hide wipe the new
		// markers.
		AsyncFunction<List<Void>, Void> doSelect = input -> {
			for (String eventPath : affectedPaths) {
				ImmutableList<CodeEvent> eventsList = getEventsToShowOnSelectIssue(issue, oldSelectedIssue, eventPath, tab);
				showEventFutures.add(editorService.showMarkersAsync(eventsList, eventPath));
			}
			return MoreFutures.transformAsync(Futures.allAsList(showEventFutures), objects -> {
				// Update the selection in the issue table
				AbstractIssuesViewPresenter presenter = getIssuesViewPresenterForTool(tab);
				// The table is only asked to reselect when its own selection differs from this
				// issue.
				if (presenter != null && !issue.areEqual(presenter.getSelectedIssue())) {
					// this is a bit of a hack -- we shouldn't be calling into the view from the core (or vice-versa)
					presenter.selectIssueAsync(issue);
				}
				return MoreFutures.immediateNull();
			});
		};

		// Hides in all files run in parallel; the shows start once all of them have completed.
		return MoreFutures.transformAsync(Futures.allAsList(hideEventFutures), doSelect);
	}

	private boolean hasIssuesForFile(String filepath, @NotNull SolnoTixIssuesTab tab) {
		// Team and local view issues skip the file check.
		if (tab == SolnoTixIssuesTab.TEAM_VIEW || tab == SolnoTixIssuesTab.LOCAL_VIEW) {
			return true;
		}
		// The lookup only matches keys stored with the platform's path separators.
		String path = FilenameUtils.separatorsToSystem(filepath);

		return getIssuesByType(tab).containsKey(path);
	}

	private ImmutableList<CodeEvent> getEventsToHideOnSelectIssue(Issue newSelectedIssue,
			@Nullable Issue oldSelectedIssue, String filepath, @NotNull SolnoTixIssuesTab tab) {
		String path = FilenameUtils.separatorsToSystem(filepath);
		Set<CodeEvent> events = new HashSet<>();

		if (newSelectedIssue instanceof SASTIssue) {
			SASTIssue sastIssue = (SASTIssue) newSelectedIssue;
			// Add only main event of new SAST issues (and ignore its related line issues)
			CodeEvent newIssueMainEvent = sastIssue.getMainEvent();
			if (newIssueMainEvent != null && StringUtils.equals(newIssueMainEvent.getFilePath(), path)) {
				events.add(newIssueMainEvent);
			}
		}
		if (newSelectedIssue instanceof RemoteIssue) {
			RemoteIssue remoteIssue = (RemoteIssue)newSelectedIssue;
			// Add the remote issue's main event if present
			CodeEvent newIssueMainEvent = null; // Some remote may not have details and hence null
			if (remoteIssue.getDetails() != null) {
				newIssueMainEvent = remoteIssue.getDetails().getMainEvent();
			}
			if (newIssueMainEvent != null && StringUtils.equals(newIssueMainEvent.getFilePath(), path)) {
				events.add(newIssueMainEvent);
			}
		}

		// The last flag is true when the same issue is reselected, so the old issue's previous
		// occurrence is the one hidden.
		Set<CodeEvent> oldSelectedIssueRelatedEvents = getRelatedEvents(oldSelectedIssue, filepath, events, tab, true, newSelectedIssue.equals(oldSelectedIssue));

		// also add newSelectedIssues related events to the list of events that need to be hidden because
		// the file could also be the same file the old selection found issues in
		Set<CodeEvent> newSelectedIssueRelatedEvents = getRelatedEvents(newSelectedIssue, filepath, events, tab, true, false);

		oldSelectedIssueRelatedEvents.addAll(newSelectedIssueRelatedEvents);

		return ImmutableList.copyOf(oldSelectedIssueRelatedEvents);
	}

	private ImmutableList<CodeEvent> getEventsToShowOnSelectIssue(Issue newSelectedIssue, @Nullable Issue oldSelectedIssue,
			String filepath, @NotNull SolnoTixIssuesTab tab) {
		String path = FilenameUtils.separatorsToSystem(filepath);
		Set<CodeEvent> events = new HashSet<>();

		if (newSelectedIssue instanceof SASTIssue) {
			SASTIssue sastIssue = (SASTIssue) newSelectedIssue;
			// Add all of the new selected sast issues events in the given file path
			for (CodeEvent newIssueEvent : sastIssue.getEventsList()) {
				if (StringUtils.equals(newIssueEvent.getFilePath(), path)) {
					events.add(newIssueEvent);
				}
			}
		}

		// The old issue only contributes its lines here, so other issues' main events on those
		// lines are shown again.
		return ImmutableList.copyOf(getRelatedEvents(oldSelectedIssue, filepath, events, tab, false, newSelectedIssue.equals(oldSelectedIssue)));
	}

	/**
	 * Adds to the given events set and returns that same set. Lines of the old SAST issue's events
	 * in this file are always collected, but the events themselves are added only when
	 * includeOldSelectedIssueNonMainEvents is true.
	 */
	private Set<CodeEvent> getRelatedEvents(@Nullable Issue oldSelectedIssue, String filepath, Set<CodeEvent> events,
			@NotNull SolnoTixIssuesTab tab, boolean includeOldSelectedIssueNonMainEvents, boolean selectionIsRefresh) {
		String path = FilenameUtils.separatorsToSystem(filepath);
		Set<Integer> eventLines = new HashSet<>();
		// previous highlights
		ImmutableList<Issue> fileIssues = getIssuesByType(tab).get(path);
		events.forEach(event -> eventLines.add(event.getStartLineNumber()));

		// Add to events list type to hide events which share a line.  In a SAST finding, there can be multiple
		// events that occur on the same line. In that case, we must hide and re-show the underline for the markers.
		if (oldSelectedIssue instanceof SASTIssue) {
			SASTIssue sastIssue = (SASTIssue)oldSelectedIssue;
			// On a refresh (new equals old), the previous occurrence's events are what is on
			// screen, so those are the ones collected.
			List<CodeEvent> oldIssueEvents = selectionIsRefresh ? sastIssue.getPreviousOccurrenceEventsList() : sastIssue.getEventsList();
			for (CodeEvent oldIssueEvent : oldIssueEvents) {
				if (StringUtils.equals(oldIssueEvent.getFilePath(), path)) {
					if (includeOldSelectedIssueNonMainEvents) {
						events.add(oldIssueEvent);
					}
					eventLines.add(oldIssueEvent.getStartLineNumber());
				}
			}
		}

		// re-add issue's with other main events which share a similar line (this is a necessary collision)
		// if a main event already exists top of an original event, then addAll on the set will take care of it
		for (Issue otherIssue : fileIssues) {
			if (otherIssue instanceof SASTIssue) {
				SASTIssue sastIssue = (SASTIssue)otherIssue;
				CodeEvent mainEvent = sastIssue.getMainEvent();
				if (mainEvent != null) {
					if (eventLines.contains(mainEvent.getStartLineNumber())) {
						events.add(mainEvent);
					}
				}
			}
		}

		return events;
	}

	/**
	 * Reports true when a SAST issue, or a remote issue treated as SAST, has a selected occurrence
	 * index different from the selected issue's previous one. Mixed or other types always give
	 * false, so the earlier equality check decides on its own.
	 */
	private boolean differentOccurrence(Issue issue, Issue selected) {
		SASTIssue sastIssue = null;
		SASTIssue selectedSastIssue = null;
		if (issue instanceof SASTIssue && selected instanceof SASTIssue) {
			sastIssue = (SASTIssue)issue;
			selectedSastIssue = (SASTIssue)selected;
		} else if (issue instanceof RemoteIssue && selected instanceof RemoteIssue) {
			sastIssue = IssueUtils.getAsSastIssue(issue);
			selectedSastIssue = IssueUtils.getAsSastIssue(selected);
		}

		if (sastIssue == null) {
			return false;
		} else {
			// Check if occurrence index is different to cleanly switch between occurrences
			// With occurrences if the user clicks a different occurrence in the
			// navigator, then we should select the new finding
			int previouslySelectedIndex = selectedSastIssue.getPreviouslySelectedOccurrenceIndex();
			if (sastIssue.getSelectedOccurrenceIndex() != previouslySelectedIndex) {
				return true;
			}
		}

		return false;
	}

	private ContributingDetailViewPresenter getContributingDetailPresenter() {
		return getServiceProvider().getService(ContributingDetailPresenterProvider.class).getContributingDetailViewPresenter();
	}
}
