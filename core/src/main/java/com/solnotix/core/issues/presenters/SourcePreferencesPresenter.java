/*
 * Backs a preferences page that lists the configured issue sources and lets the user re-pick the
 * remote reference behind each row. Sources are loaded off the main thread through
 * SourceConfigurationLoader into the model as both the persisted and the current list, and every
 * table redraw is queued on the main thread. Edits change rows of the current list only;
 * isModified compares the two lists, apply pushes the current list through the loader and then
 * records it as persisted, and reset copies the persisted list back over the current one.
 * Authentication changes for team view servers trigger a fresh load.
 */
package com.solnotix.core.issues.presenters;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.IssueSource;
import com.solnotix.controller.RemoteReference;
import com.solnotix.core.issues.models.ConfiguredSourceRow;
import com.solnotix.core.issues.models.SourceConfigurationModel;
import com.solnotix.core.issues.models.SourceSelectionContext;
import com.solnotix.core.issues.models.SourceSelectionContextInfo;
import com.solnotix.core.issues.services.SourceConfigurationLoader;
import com.solnotix.core.issues.views.SourcePreferencesView;
import com.solnotix.core.models.exceptions.ApplyException;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventFilter;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventListener;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.UrlUtils;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class SourcePreferencesPresenter extends AbstractViewPresenter<SourcePreferencesView, SourceConfigurationModel> {

	public SourcePreferencesPresenter(
			@NotNull final ServiceProvider serviceProvider,
			@NotNull final SourcePreferencesView view,
			@NotNull final SourceConfigurationModel model) {
		super(serviceProvider, view, model);
	}

	@Override
	protected void initialize() {
		super.initialize();

		// Load the sources, and listen for authentication changes so the sources can be reloaded
		loadSources();
		getServiceProvider().getService(PluginEventService.class)
							.addPluginEventListener(
									(AuthenticationStateEventListener) e -> loadSources(),
									AuthenticationStateEventFilter.TEAM_VIEW_SERVERS
							);
	}

	/**
	 * Both the table redraw and the doneLoadingSources signal are queued as separate main-thread
	 * tasks only after the model holds the loaded lists; if no model is present, neither happens.
	 */
	private void loadSources() {
		// Kick off loading sources
		Fluent.beginOnBackgroundThread().then((Runnable) () -> {
			// Load the sources
			MoreFutures.transform(getServiceProvider().getService(SourceConfigurationLoader.class).loadSourceConfiguration(true),
					sources -> {
						getModel().ifPresent(model -> {
							model.setPersistedSource(sources.getSources());
							model.setCurrentSources(sources.getSources());

							// Update the view on the main thread, once the data is loaded
							updateTableOfSources();

							// Inform the view
							Fluent.beginOnMainThread().then((Runnable) () -> getView().ifPresent(SourcePreferencesView::doneLoadingSources));
						});
						return null;
					});
		});
	}

	private void updateTableOfSources() {
		// Each row becomes two cells, the server name and URL joined by the
		// SourceSelectionServerNameFormat message, then the source name, so three rows give a 3 by
		// 2 array matching the two headers set in initView.
		Fluent.beginOnMainThread().then((Runnable) () -> getModel().ifPresent(model -> {
			final List<ConfiguredSourceRow> sourceRows = model.getCurrentSources();
			final String[][] tableData = sourceRows.stream()
					.map(p -> new String[]{
						MessageFormat.format(Messages.getMessage("SourceSelectionServerNameFormat"), p.getServerName(), p.getServerUrl()),
						p.getSourceName()})
					.toArray(String[][]::new);
			getView().ifPresent(sourcePreferencesView -> sourcePreferencesView.updateSources(tableData));
		}));
	}

	@Override
	protected void initView(final SourceConfigurationModel model) {
		// Headers, description link and edit action are wired on the view before delegating to the
		// base initView.
		getView().ifPresent(view -> {
			// Set up the table headers, description and edit action
			view.setupTableHeaders(new String[]{
					Messages.getMessage("PreferenceSourcesTableServerHeader"),
					Messages.getMessage("PreferenceSourcesTableSourceHeader")});
			view.setupDescriptionPanel(
					Messages.getMessage("PreferenceSourcesDescriptionBeforeLink"),
					Messages.getMessage("PreferenceSourcesDescriptionLink"),
					Messages.getMessage("PreferenceSourcesDescriptionAfterLink"),
					this::onDocumentationLinkClicked
			);
			view.setupEditAction(this::openSourceSelectionDialog);
		});

		super.initView(model);
	}

	private void openSourceSelectionDialog(Integer selectedSourceRowIndex) {
		getModel().ifPresent(model -> {
			// An index at or past the end of the current list is ignored, so a stale row index
			// from the view does nothing.
			if (model.getCurrentSources().size() > selectedSourceRowIndex) {
				final ConfiguredSourceRow configuredSourceRow = model.getCurrentSources().get(selectedSourceRowIndex);
				final ConfiguredSource originalConfiguredSource = configuredSourceRow.getConfiguredSource();
				// A row with no configured source yet opens the dialog with no preselected
				// reference.
				final RemoteReference orginalRemoteReference = originalConfiguredSource == null ? null : originalConfiguredSource.getSource().getReference();
				final RemoteReference newRemoteReference =  getServiceProvider().getService(DialogService.class).showSourceSelectionDialog(
						Messages.getMessage("SourceSelectionTitle"),
						orginalRemoteReference,
						new SourceSelectionContextInfo(SourceSelectionContext.REMOTE, configuredSourceRow.getServerType())
					);
				// Three cases: a null reference means the dialog gave no choice; an existing
				// configured source is rebuilt with only its reference swapped, keeping its other
				// fields; otherwise a new configured source wraps an issue source carrying the
				// chosen reference and the row's server type.
				final ConfiguredSource newConfiguredSource;
				if(newRemoteReference == null) {
					newConfiguredSource = null;
				} else if(originalConfiguredSource != null) {
					newConfiguredSource = originalConfiguredSource.toBuilder()
						.setSource(originalConfiguredSource.getSource().toBuilder().setReference(newRemoteReference))
						.build();
				} else {
					newConfiguredSource = ConfiguredSource.newBuilder().setSource(
							IssueSource.newBuilder().setReference(newRemoteReference).setServerType(configuredSourceRow.getServerType()).build()
						).build();
				}

				// Only a non-null choice is written back, so dismissing the dialog leaves the row
				// and the table as they were.
				if (newRemoteReference != null) {
					configuredSourceRow.setConfiguredSource(newConfiguredSource);
					updateTableOfSources();
				}
			}
		});
	}

	private void onDocumentationLinkClicked() {
		// The URL is built and the browser opened on a background thread.
		Fluent.beginOnBackgroundThread().then((Runnable) () ->
				UrlUtils.createUrlAndRun("https://docs.product.example/preferences/sources_config.html", url ->
						getServiceProvider().getService(WebBrowserService.class).browse(url))
		);
	}

	public boolean isModified() {
		// Reports a change when the lists differ in length or any pair at the same index differs
		// by ConfiguredSourceRow.areEqual, so reordering alone counts as a change; with no model
		// it reports false.
		AtomicBoolean modified = new AtomicBoolean(false);
		getModel().ifPresent(model -> {
			List<ConfiguredSourceRow> persistedSources = model.getPersistedSources();
			List<ConfiguredSourceRow> currentSources = model.getCurrentSources();
			if (persistedSources.size() != currentSources.size()) {
				modified.set(true);
				return;
			}
			for (int i = 0; i < persistedSources.size(); i++) {
				if (!ConfiguredSourceRow.areEqual(persistedSources.get(i), currentSources.get(i))) {
					modified.set(true);
					return;
				}
			}
		});
		return modified.get();
	}

	/**
	 * Returns quietly when there is no model. Otherwise it blocks on the loader's update future; a
	 * non-empty returned string, an interruption or an execution failure each surface as
	 * ApplyException, and the persisted list is replaced by the current one only when the update
	 * succeeded.
	 */
	@SuppressWarnings("unused")
	public void apply() throws ApplyException {
		if (getModel().isEmpty())
			return;

		AtomicReference<SourceConfigurationModel> model = new AtomicReference<>();
		getModel().ifPresent(model::set);

		try {
			final String errorMessage = getServiceProvider().getService(SourceConfigurationLoader.class)
					.updateSources(model.get().getCurrentSources()).get();
			if (!errorMessage.isEmpty())
				throw new ApplyException(errorMessage);
		} catch(InterruptedException | ExecutionException e) {
			throw new ApplyException(e.getMessage());
		}

		model.get().setPersistedSource(model.get().getCurrentSources());
	}

	/**
	 * The table redraw is queued even when there is no model, in which case it finds no model and
	 * changes nothing.
	 */
	@SuppressWarnings("unused")
	public void reset() {
		getModel().ifPresent(model -> {
			model.setCurrentSources(model.getPersistedSources());
		});
		updateTableOfSources();
	}
}
