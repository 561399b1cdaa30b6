/*
 * Holds the issue list, the selected index, the sort callback and the column order behind a table
 * of issues. The selection is an index into the list, with -1 meaning nothing selected. getIssue
 * turns any out-of-range index, including -1, into null, so getSelectedIssue needs no checks of
 * its own. updateIssues replaces the list and moves the selection to wherever the issue with the
 * same ID now sits. The select methods find positions with indexOf, so they depend on the issue's
 * equals.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.utils.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Base class for the model used for a table-based Issues View.
 */
public class IssuesModelImpl<TIssue extends Issue> implements IssuesModel<TIssue> {

    public static final String COLUMN_IMPACT = "";
    /**
     * Column headers are looked up through Messages once, when the class is initialized.
     */
    public static final String COLUMN_TYPE = Messages.getMessage("IssuesViewColumnType");
    public static final String SCA_COLUMN_TYPE = Messages.getMessage("BlackDuckIssuesColumnType");
    public static final String REMOTE_COLUMN_TYPE = Messages.getMessage("RemoteIssuesColumnType");
    public static final String COLUMN_LOCATION = Messages.getMessage("IssuesViewColumnLocation");
    public static final String COLUMN_FIRST_DETECTED = Messages.getMessage("IssuesViewColumnFirstDetected");
    public static final String COLUMN_CID = Messages.getMessage("IssuesViewColumnCID");
    public static final String COLUMN_DISMISSED_ON = Messages.getMessage("IssuesViewColumnDismissedOn");
    public static final String DOMAIN_COLUMN = Messages.getMessage("IssuesViewColumnDomain");
    public static final String TOOL_TYPE = Messages.getMessage("IssuesViewColumnToolType");

    private ArrayList<TIssue> issues = new ArrayList<>();

    /**
     * -1 means no issue is selected; updateIssues and selectIssue both set it back to -1 when the
     * issue isn't in the list.
     */
    private Integer selectedIssueIndex = -1;

    private Consumer<IssuesSortState> sortAction;

    private List<IssuesColumnState> columnsOrder;

    public IssuesModelImpl() {
        this(new ArrayList<>());
    }

    public IssuesModelImpl(List<IssuesColumnState> columnsOrder) {
        this.columnsOrder = columnsOrder;
    }

    @Override
    public TIssue getIssue(int index) {
        TIssue returnIssue = null;
        if (issues != null && index >= 0 && index < issues.size()) {
            returnIssue = issues.get(index);
        }
        return returnIssue;
    }

    @Override
    public void updateIssues(Collection<TIssue> updatedIssues) {
        // The selected issue's ID is captured before the list is swapped, since the old index
        // means nothing in the new list.
        final Issue currentlySelectedIssue = getIssue(getSelectedIssueIndex());

        final String currentSelectedIssueId;
        if (currentlySelectedIssue == null) {
            currentSelectedIssueId = null;
        } else {
            currentSelectedIssueId = currentlySelectedIssue.getIssueId();
        }

        // The list is copied, so later changes to the caller's collection don't reach the model.
        issues = new ArrayList<>(updatedIssues);

        // Counts up to the first issue with the same ID; for example, if the match is the third
        // issue, the new index is 2. With no previous selection the ID is null and nothing
        // matches.
        int newSelectedIssueIndex = 0;
        boolean found = false;

        for (final Issue i : issues) {
            if (currentSelectedIssueId != null && currentSelectedIssueId.equals(i.getIssueId())) {
                found = true;
                break;
            }
            newSelectedIssueIndex++;
        }

        if (found) {
            selectedIssueIndex = newSelectedIssueIndex;
        } else {
            selectedIssueIndex = -1;
        }
    }

    @Override
    public void setSortAction(Consumer<IssuesSortState> sortAction) {
        this.sortAction = sortAction;
    }

    @Override
    public Consumer<IssuesSortState> getSortAction() {
        return sortAction;
    }

    @Override
    public ArrayList<TIssue> getIssues() {
        return issues;
    }

    @Override
    public Issue getSelectedIssue() {
        return getIssue(selectedIssueIndex);
    }

    @Override
    public void selectNextIssue(Issue currentIssue) {
        int currentSelection = issues.indexOf(currentIssue);
        // Wraps around: with three issues and the current one at 2, 3 is not below the size, so
        // index 0 is chosen. An issue not in the list gives -1 + 1 = 0 as well.
        if (issues.size() <= (currentSelection + 1)) {
            selectedIssueIndex = 0; // if it currently is the last element, select first one
            return;
        }
        selectedIssueIndex = currentSelection + 1;

    }

    @Override
    public void selectPreviousIssue(Issue currentIssue) {
        int currentSelection = issues.indexOf(currentIssue);
        if (currentSelection == 0) { // if it currently is the first element, select the last one
            selectedIssueIndex = issues.size() - 1;
            return;
        }
        selectedIssueIndex = currentSelection - 1;
    }

    @Override
    public void selectIssue(Issue issue) {
        selectedIssueIndex = issues.indexOf(issue);
    }

    @Override
    public int getSelectedIssueIndex() {
        return selectedIssueIndex;
    }

    @Override
    public void setSelectedIssueIndex(int issue) {
         selectedIssueIndex = issue;
    }

    @Override
    public int getIssueIndex(Issue issue) {
        return issues.indexOf(issue);
    }

    @Override
    public void setColumnsOrder(List<IssuesColumnState> columnsOrder) {
        this.columnsOrder = columnsOrder;
    }

    @Override
    public List<IssuesColumnState> getColumnsOrder() {
        return columnsOrder;
    }
}
