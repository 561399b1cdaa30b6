package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.IssuesSortState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Model for a table-based Issues View.
 */
public interface IssuesModel<TIssue extends Issue> extends Model, IssueSelectionModel {

    /**
     * Gets an issue from the collection given an index.
     */
    TIssue getIssue(int index);

    /**
     * Gets the list of issues for the model.
     */
    ArrayList<TIssue> getIssues();

    /**
     * Gets the index of a given issue.
     */
    int getIssueIndex(final Issue issue);

    /**
     * Gets the currently selected issue for the model.
     */
    Issue getSelectedIssue();

    /**
     * Sets the sort state action. Warning: This method can be called from the UI thread so should return
     * quickly or action should perform actually operation on a background thread.
     */
    void setSortAction(Consumer<IssuesSortState> sortAction);

    /**
     * Sets a list of ColumnState objects reflecting the desired order of columns in the table.
     */
    void setColumnsOrder(List<IssuesColumnState> columnsOrder);

    /**
     * Gets the sort state action.
     */
    Consumer<IssuesSortState> getSortAction();

    /**
     * Gets a list of ColumnState objects reflecting the desired order of columns in the table.
     */
    List<IssuesColumnState> getColumnsOrder();

    /**
     * Updates the list of issues based on a new collection.
     */
    void updateIssues(Collection<TIssue> issues);
}
