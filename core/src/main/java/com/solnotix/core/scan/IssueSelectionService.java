package com.solnotix.core.scan;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.SelectionType;
import com.solnotix.core.models.scan.IssueSelectionState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Selection service for issues in the issue list
 */
public interface IssueSelectionService {

    /**
     * If issue is null then hard selection for that tab will be removed.
     *
     * @param issue  The issue to apply selection changes to
     * @param select True if the user wants to select the issue, false if they want to deselect it
     */
    @NotNull
    ListenableFuture<Void> selectIssueAsync(@Nullable Issue issue, Boolean select, @NotNull SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * repaintTab names the tab to refresh; fromReplaceIssueCall tells whether the refresh follows
     * replacing an issue.
     */
    void refreshSelectedIssueAsync(boolean fromReplaceIssueCall, @NotNull SolnoTixIssuesTab repaintTab);


    /**
     * These overloads move from the current selection; the ones taking a CodeEvent move relative
     * to that event.
     */
    void selectNextIssue();

    void selectPreviousIssue();

    void selectNextIssue(CodeEvent currentEvent);

    void selectPreviousIssue(CodeEvent currentEvent);

    String getSelectedIssueId(@NotNull SolnoTixIssuesTab tab);

    IssueSelectionState getIssueSelectionState(@NotNull SolnoTixIssuesTab tabId);

    @NotNull
    ListenableFuture<String> getSelectedIssueIdAsync(SolnoTixIssuesTab targetTab);

    boolean isSelectedMainEvent(CodeEvent currentEvent);

    /**
     * Returns only the hard selection of the tab, which selectIssueAsync clears when given a null
     * issue.
     */
    Issue getHardSelectedIssue(SolnoTixIssuesTab tab);

    Issue getSelectedIssue(@NotNull SolnoTixIssuesTab tab);

    /**
     * Sets the selection directly with an explicit selection type instead of going through
     * selectIssueAsync.
     */
    void setSelectedIssue(Issue nextIssue, SolnoTixIssuesTab currentIssueTab, SelectionType selectionType);
}
