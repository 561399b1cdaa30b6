package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.Issue;

/**
 * Model for aspects of issue selection state.
 */
public interface IssueSelectionModel {

    /**
     * Sets a given issue as the one currently selected.
     */
    void selectIssue(Issue issue);


    /**
     * Gets the index of the currently selected issue.
     */
    int getSelectedIssueIndex();


    /**
     * Sets the index of the currently selected issue.
     */
    void setSelectedIssueIndex(int index);


    /**
     * Selects the next issue in the issues list from current issue.
     */
    void selectNextIssue(Issue issue);


    /**
     * Selects the previous issue in the issues list from current issue.
     */
    void selectPreviousIssue(Issue issue);

}
