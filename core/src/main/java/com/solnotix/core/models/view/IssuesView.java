package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Defines a generic issues view.
 */

public interface IssuesView<TIssue extends Issue> extends PopoverDisplayingView<IssuesModel<TIssue>> {

    /**
     * Sets action performed when any issue in the issue table is selected.
     *
     * @param onSelectionAction consumer which is called with the new issue passed as the argument.
     */
    void setOnIssueSelectionAction(Consumer<TIssue> onSelectionAction);

    /**
     * Sets action to be performed when an issue in the issue table is double clicked.
     *
     * @param onDoubleClickAction action to be run.
     */
    void setOnIssueDoubleClickAction(Runnable onDoubleClickAction);

    /**
     * Action to be performed when the number of issues changes.
     *
     * @param onIssueCountChangedAction consumer which is called with the number of issues passed as the argument.
     */
    void setOnIssueCountChanged(Consumer<Integer> onIssueCountChangedAction);

    /**
     * Updates the issues table.
     */
    void updateIssues();

    /**
     * Updates the issues table with providing new data for each issue.
     */
    void updateIssueLineNumber(final List<Issue> newIssueList);

    /**
     * Updates the field which shows the number of issues..
     */
    void updateIssuesCount();

    /**
     * Sets the getSortAction to the given SortState. Should only be set manually once.
     */
    void setSortState(IssuesSortState getSortAction);

    /**
     * Sets the details value.
     */
    void setIssueDetails(DetailViewComponent details);

    /**
     * Sets user search string.
     */
    void setUserSearchString(String searchText);

    /**
     * Sets an action that should take place when the user types new search text.
     */
    void setUserSearchFilterAction(Consumer<String> searchFilterAction);

    /**
     * Gets the details view component.
     */
    Optional<DetailViewComponent> getIssueDetailsComponent();

    /**
     * Displays the warning message provided.
     * @param warningMessage issue table warning message.
     */
    void showWarningMessage(WarningMessageView warningMessage);

    /**
     * Hides warning message view - May not necessarily hide if no warning messages in model.
     */
    void hideWarningMessage();

    /**
     * Displays the issue table in the UI.
     */
    @Deprecated(forRemoval = true)
    void showIssueTable();

    /**
     * Sets an action to be run when the columns are changed due to hiding/showing by the user.
     * @param consumer action to be run which gives a collection of Column states.
     */
    void setOnColumnsChangedAction(Consumer<List<IssuesColumnState>> consumer);

    /**
     * Enable or disable a particular issues column
     * @param columnName name of the column
     * @param isVisible is column visible
     */
    void setColumnVisible(String columnName, boolean isVisible);

    /**
     * Returns a reference to the specific tab this IssesView is for
     */
    SolnoTixIssuesTab getTab();

    /**
     * Resets the scroll pane to never display any scrollbars.
     */
    void resetScrollPane();

    /**
     * Sets the action to be run when the linked log is copied from the UI in the Console.
     * @param consumer action to be performed on the copied text.
     */
    void setCopyToClipboardAction(Consumer<String>  consumer);

    /**
     * Returns if the issues table is empty, this is relative to the model.
     * @return boolean to reflect if the issues table is empty.
     */
    ListenableFuture<Boolean> isIssuesTableEmptyAsync();

    /***
     * This method selects the first row of the table and updates the Details component in the IDE to show
     * the details of the selected issue.
     * If no issue is found in the table then the details component is made invisible.
     */
    ListenableFuture<Void> setSelectedIssueAsync();
}
