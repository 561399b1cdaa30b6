/*
 * The two outcomes a dialog can close with: confirmed or cancelled.
 */
package com.solnotix.core.models.view;

public enum DialogExitStatus {
	OK,
	CANCEL
}
