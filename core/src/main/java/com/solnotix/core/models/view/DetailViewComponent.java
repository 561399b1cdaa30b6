/*
 * Detail components report false for keeping the mouse position unless they override this default.
 */
package com.solnotix.core.models.view;

public interface DetailViewComponent {
	default boolean isMaintainMousePosition() {
		return false;
	}
}
