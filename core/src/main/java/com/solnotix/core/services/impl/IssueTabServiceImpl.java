/*
 * Tracks which Issues tab is active and reacts each time a tab is added. Once persistence is on,
 * it records the tab in plugin state; for an Issues tab it turns every other Issues tab's hard
 * selection soft, hides their popovers, rebuilds editor markers for all four Issues tabs and then
 * posts a TabSelectedEvent asynchronously. Selection state comes from IssueSelectionService,
 * presenters from IssuesPresenterProvider and file paths from IssueCoordinator, each looked up
 * through the ServiceProvider on every call. Tabs added before beginPersistingSelectedTab is
 * called are not written to PluginStateService.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.issues.SelectionType;
import com.solnotix.core.models.scan.IssueSelectionState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.tabs.SolnoTixTab;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.scan.view.AbstractIssuesViewPresenter;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.DefaultEventFilter;
import com.solnotix.core.services.events.types.tabs.TabSelectedEvent;
import com.solnotix.core.services.view.IssuesPresenterProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Manages the tab selection. Notifications on tab selection changes are also
 * sent from this class.
 *
 * Additionally, when an Issues tab is added, the other Issues tabs are reset
 * to soft selection.
 *
 */
public class IssueTabServiceImpl extends ProviderBase implements IssueTabService {

    /**
     * Off until beginPersistingSelectedTab is called; nothing here turns it off again, so from
     * then on every tabAdded writes the tab to plugin state.
     */
    private boolean persistSelectedTab = false;

    /**
     * Last Issues tab passed to tabAdded, and null until one is added; tabs that are not Issues
     * tabs leave it unchanged. IssuesPresenterProviderImpl reads it through getActiveTab when
     * asked for the presenter of a null tab.
     */
    private SolnoTixIssuesTab activeTab = null;

    public IssueTabServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public void tabAdded(@NotNull SolnoTixTab toolWindowTab) {

        // This check runs before the Issues-tab filter below, so any kind of tab is stored once
        // persistence is on.
        if (persistSelectedTab) {
            PluginStateService pluginStateService = getServiceProvider().getService(PluginStateService.class);
            pluginStateService.setSelectedSolnoTixToolWindowTab(toolWindowTab);
        }

        // Only Issues tabs are handled below.
        SolnoTixIssuesTab selectedIssuesTab = SolnoTixTab.toSolnoTixIssuesTab(toolWindowTab);
        // toSolnoTixIssuesTab gives null for tabs that are not Issues tabs; those return here with
        // no selection reset, marker refresh or event, and activeTab keeps its earlier value.
        if (selectedIssuesTab == null) {
            return;
        }

        // Set before the switch and the event, so the event and any later getActiveTab call both
        // see the new tab.
        activeTab = selectedIssuesTab;

        // Each case softens the three Issues tabs other than the active one; for example, adding
        // TEAM_VIEW softens CODE_ANALYSIS, OPEN_SOURCE_ANALYSIS and LOCAL_VIEW. The active tab's
        // own selection is left as it is. A tab value not listed here falls to default and softens
        // nothing, but still gets the marker refresh and event.
        switch (activeTab) {
            case CODE_ANALYSIS:
            {
                // Reset the other tabs to soft selection
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS);
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.TEAM_VIEW);
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.LOCAL_VIEW);

                break;
            }
            case OPEN_SOURCE_ANALYSIS:
            {
                // Reset the other tabs to soft selection
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.CODE_ANALYSIS);
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.TEAM_VIEW);
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.LOCAL_VIEW);

                break;
            }
            case LOCAL_VIEW:
            {
                // Reset the other tabs to soft selection
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS);
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.CODE_ANALYSIS);
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.TEAM_VIEW);

                break;
            }
            case TEAM_VIEW:
            {
                // Reset the other tabs to soft selection
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.CODE_ANALYSIS);
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS);
                setSoftSelectionAndHidePopover(SolnoTixIssuesTab.LOCAL_VIEW);

                break;
            }
            default: break;
        }

        // Recreate markers on tab selection change.
        createHollowEventMarkers();

        // Posted last, carrying the tab now held in activeTab, and offered to every listener
        // because of NO_FILTER.
        getServiceProvider().getService(PluginEventService.class)
            .notifyPluginEventListenersAsync(new TabSelectedEvent(activeTab), DefaultEventFilter.NO_FILTER);
    }

    /**
     * Downgrades a HARD selection on the given tab to SOFT; any other selection type is left
     * unchanged. The popover is hidden in either case. getSelectionType is called on the returned
     * state directly.
     */
    private void setSoftSelectionAndHidePopover(SolnoTixIssuesTab tab) {
        IssueSelectionService selectionService = getServiceProvider().getService(IssueSelectionService.class);
        IssueSelectionState issueSelectionState = selectionService.getIssueSelectionState(tab);

        if (issueSelectionState.getSelectionType().equals(SelectionType.HARD)) {
            issueSelectionState.setSelectionType(SelectionType.SOFT);
        }

        // Hide the popover for the tab if it's visible
        AbstractIssuesViewPresenter<?,?> tabPresenter = getServiceProvider().getService(IssuesPresenterProvider.class).getIssuesViewPresenterForTab(tab);
        // The provider returns null until a presenter has been set for this tab, and then the
        // popover step is skipped.
        if (tabPresenter != null) {
            tabPresenter.hidePopover();
        }
    }

    /**
     * Removing a tab changes neither activeTab nor any selection state, so the last added Issues
     * tab stays active.
     */
    @Override
    public void tabRemoved(@NotNull SolnoTixTab toolWindowTab) {
        // do nothing
    }

    @Override
    public void beginPersistingSelectedTab() {
        persistSelectedTab = true;
    }

    @Override
    public SolnoTixIssuesTab getActiveTab() {
        return activeTab;
    }

    /**
     * Hides and then re-shows markers for the files of all four Issues tabs, whichever tab is
     * active. Each getAllFilePaths call queries IssueCoordinator anew, so the hide set and the
     * show set for a tab are fetched separately.
     */
    private void createHollowEventMarkers() {
        EditorService editorService = getServiceProvider().getService(EditorService.class);

        // Refresh (recreate) event markers for SAST-reported files
        editorService.hideMarkersAsync(getAllFilePaths(SolnoTixIssuesTab.CODE_ANALYSIS));
        editorService.showMarkersAsync(getAllFilePaths(SolnoTixIssuesTab.CODE_ANALYSIS));

        // Refresh (recreate) event markers also for SCA-reported files
        editorService.hideMarkersAsync(getAllFilePaths(SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS));
        editorService.showMarkersAsync(getAllFilePaths(SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS));

        // Refresh (recreate) event markers for team view.
        editorService.hideMarkersAsync(getAllFilePaths(SolnoTixIssuesTab.TEAM_VIEW));
        editorService.showMarkersAsync(getAllFilePaths(SolnoTixIssuesTab.TEAM_VIEW));

        // Refresh (recreate) event markers for local view.
        editorService.hideMarkersAsync(getAllFilePaths(SolnoTixIssuesTab.LOCAL_VIEW));
        editorService.showMarkersAsync(getAllFilePaths(SolnoTixIssuesTab.LOCAL_VIEW));
    }

    /**
     * Delegates straight to IssueCoordinator on each call, with no caching here.
     */
    private Set<String> getAllFilePaths(SolnoTixIssuesTab tab) {
        return getServiceProvider().getService(IssueCoordinator.class).getAllFilePaths(tab);
    }
}
