/*
 * View over an `Issue` that callers drive by pushing in the model, the selected event and updated
 * event line numbers. It reports back through registered consumers for event selection and
 * clipboard copying, and its dependency-selection callback is marked for removal.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.Issue;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * View interface for contributing issue details
 */
public interface ContributingDetailView extends View<Issue> {
	@Override
	void setModel(Issue model);

	void updateSelectedEvent(CodeEvent event);

	void onEventSelected(Consumer<CodeEvent> eventConsumer);

	@Deprecated(forRemoval = true)
	void onDependencySelected(BiConsumer<Integer, String> dependencyConsumer);

	void setCopyToClipboardAction(Consumer<String> copyToClipboardAction);

	void updateEventLineNumbers(List<CodeEvent> events);

	/**
	 * Displays an error message in the contributing details view
	 */
	void showErrorMessage();
}
