/*
 * Issue-details view contract made only of callback setters. The view hands back a selected
 * occurrence number, dismissed or reselected issues, chosen course and CWE URLs, and clicks on the
 * installed-version text and the contributing-details link.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.CoverityIssue;

import java.net.URL;
import java.util.function.Consumer;

/**
 * View interface for Coverity issue details
 */
public interface CoverityIssueDetailsView extends View<CoverityIssue> {
	void setOnOccurrenceSelected(Consumer<Integer> eventConsumer);

	void setOnIssueDismissed(Consumer<CoverityIssue> coverityIssueConsumer);

	void setOnELearningCourseSelected(Consumer<URL> urlConsumer);

	void setOnCweLinkSelected(Consumer<URL> urlConsumer);

	void setOnReselectIssue(Consumer<CoverityIssue> coverityIssueConsumer);

	void setOnInstalledVersionTextClicked(Runnable runnable);

	void setOnContributingDetailsLinkClicked(Runnable runnable);
}
