/*
 * A mutable holder, marked deprecated, that keeps a selected issue with its tab and selection
 * type. The issue stays null until setIssue or setIssueSelection is called.
 */
package com.solnotix.core.models.scan;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.SelectionType;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;

/**
 * Holds the selected issue, the tab it was selected on and the type of the selection.
 */
@Deprecated
public class IssueSelectionState {
  private Issue issue;
  private SolnoTixIssuesTab tab;
  private SelectionType selectionType;

  public IssueSelectionState(SolnoTixIssuesTab tab, SelectionType selectionType) {
    this.tab = tab;
    this.selectionType = selectionType;
  }

  public Issue getIssue() {
    return issue;
  }

  public void setIssue(Issue issue) {
    this.issue = issue;
  }

  public SolnoTixIssuesTab getTab() {
    return tab;
  }

  public void setTab(SolnoTixIssuesTab tab) {
    this.tab = tab;
  }

  public SelectionType getSelectionType() {
    return this.selectionType;
  }

  public void setSelectionType(SelectionType selectionType) {
    this.selectionType = selectionType;
  }

  /**
   * Sets the issue and its selection type in one call so the two stay matched. The tab is left as
   * it is.
   */
  public void setIssueSelection(Issue issue, SelectionType selectionType) {
    this.issue = issue;
    this.selectionType = selectionType;
  }
}
