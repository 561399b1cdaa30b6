/*
 * Remembers which issue, occurrence and version the update-component popover is open for, in plain
 * fields that the getters read back. setUpdateComponentPopoverOpen replaces all three at once.
 * resetAsync, from PlugInStateProvider, clears them to null and returns an already-completed
 * future.
 */
package com.solnotix.core.services.impl;

import static com.solnotix.core.services.concurrent.utils.MoreFutures.immediateNull;

import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.BlackDuckDetailsViewStateService;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

public class BlackDuckDetailsViewStateServiceImpl extends ProviderBase implements BlackDuckDetailsViewStateService, PlugInStateProvider {

	/**
	 * All three fields stay null until setUpdateComponentPopoverOpen is first called.
	 */
	private String popoverOpenForIssue = null;
  private String popoverOpenForVersion = null;
  private String popoverOpenForOccurrence = null;

	public BlackDuckDetailsViewStateServiceImpl(@NotNull ServiceProvider serviceProvider) {
		super(serviceProvider);
	}

	@Override
	public void setUpdateComponentPopoverOpen(String issueId, String occurrenceId, String version) {
		popoverOpenForIssue = issueId;
    popoverOpenForVersion = version;
    popoverOpenForOccurrence = occurrenceId;
	}

	@Override
	public String getPopoverOpenForIssue() {
		return popoverOpenForIssue;
	}

	@Override
	public String getPopoverOpenForOccurrence() {
		return popoverOpenForOccurrence;
	}

	@Override
	public String getPopoverOpenForVersion() {
		return popoverOpenForVersion;
	}

	@NotNull
	@Override
	public ListenableFuture<Void> resetAsync() {
		popoverOpenForIssue = null;
		popoverOpenForOccurrence = null;
		popoverOpenForVersion = null;
		return immediateNull();
	}

}
