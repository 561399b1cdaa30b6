package com.solnotix.core.models.settings.upgrade;

/**
 * When the settings model changes, if older settings files must be supported,
 * a new upgrade step must be created to convert the associated json into readable settings objects.
 */
public interface SettingsUpgradeStep {
	
	public int getTargetVersion();
	
	/**
	 * Takes no arguments and returns nothing, so each step must read and write the settings it
	 * converts itself.
	 */
	public void run();
}
