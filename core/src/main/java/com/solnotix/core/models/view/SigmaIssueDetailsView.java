/*
 * Declares the detail view for one SigmaIssue, which is also its model type. The controller
 * registers callbacks for occurrence selection by integer, dismissal, reselection and two
 * clickable texts.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.SigmaIssue;

import java.util.function.Consumer;

public interface SigmaIssueDetailsView extends View<SigmaIssue> {
  void setOnOccurrenceSelected(Consumer<Integer> occurrenceAction);

  void setOnIssueDismissed(Consumer<SigmaIssue> issueDismissedAction);

  void setOnReselectIssue(Consumer<SigmaIssue> reselectIssueAction);

  void setOnInstalledVersionTextClicked(Runnable onInstalledVersionTextClicked);

  void setOnContributingDetailsLinkClicked(Runnable onContributingDetailsLinkClicked);
}
