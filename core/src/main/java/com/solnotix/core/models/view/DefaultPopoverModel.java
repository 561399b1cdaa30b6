/*
 * Mutable holder for the default popover: user-level and project-level configuration file
 * locations plus a scan file path. Each value stays null until its setter is called, and no
 * validation is done.
 */
package com.solnotix.core.models.view;

public class DefaultPopoverModel implements Model {
	private String userCoverityConfLocation;
	private String projectCoverityConfLocation;
	private String scanFilePath;

	public void setUserCoverityConfLocation(String userCoverityConfLocation) {
		this.userCoverityConfLocation = userCoverityConfLocation;
	}

	public String getUserCoverityConfLocation() {
		return userCoverityConfLocation;
	}

	public void setProjectCoverityConfLocation(String projectCoverityConfLocation) {
		this.projectCoverityConfLocation = projectCoverityConfLocation;
	}

	public String getProjectCoverityConfLocation() {
		return projectCoverityConfLocation;
	}

	public String getScanFilePath() {
		return scanFilePath;
	}

	public void setScanFilePath(String scanFilePath) {
		this.scanFilePath = scanFilePath;
	}
}
