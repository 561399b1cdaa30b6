package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.Issue;

/**
 * View interface for dismiss dialog
 */
public interface DismissDialog extends View<Issue> {
	/**
	 * The returned comment is the text entered in the dialog.
	 */
	String showAndReturnComment();
}
