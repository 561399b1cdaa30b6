package com.solnotix.core.models.view;

/**
 * Different error states for the IDE when certain conditions are met.
 **/
public enum ErrorStateEnum {
	/**
	 * IDE does not have project currently open.
	 */
	NoProjectOpen,
	
	/**
	 * State used when the IDE must be restarted.
	 */
	RestartRequired;
}
