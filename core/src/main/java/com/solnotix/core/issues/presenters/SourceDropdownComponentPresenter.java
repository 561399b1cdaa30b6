package com.solnotix.core.issues.presenters;

import com.solnotix.core.issues.models.ConfiguredSourceRow;
import com.solnotix.core.issues.models.SourceDropdownComponentModel;
import com.solnotix.core.issues.services.SourceConfigurationLoader;
import com.solnotix.core.issues.views.DropdownOrButtonComponent;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.OpenPreferencePageService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.DefaultEventFilter;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventFilter;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventListener;
import com.solnotix.core.services.events.types.remote.TeamViewStateEvent;
import com.solnotix.core.services.events.types.source.SourceStateEvent;
import com.solnotix.core.services.events.types.source.SourceStateEventFilter;
import com.solnotix.core.services.events.types.source.SourceStateEventListener;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.google.common.util.concurrent.Futures;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the configured sources as a dropdown. When no server or no source is configured, it shows
 * a button that opens the preferences instead.
 */
public class SourceDropdownComponentPresenter extends
		AbstractViewPresenter<DropdownOrButtonComponent<SourceDropdownComponentModel>, SourceDropdownComponentModel> {

	private final SourceConfigurationLoader configurationLoader;

	public SourceDropdownComponentPresenter(
			@NotNull final ServiceProvider serviceProvider,
			@NotNull final DropdownOrButtonComponent<SourceDropdownComponentModel> view,
			@NotNull final SourceDropdownComponentModel model,
			@NotNull final SourceConfigurationLoader configurationLoader) {
		super(serviceProvider, view, model);

		this.configurationLoader = configurationLoader;

		// View actions
		view.setButtonAction(this::onOpenPreferencesClicked);
		// The inline item and the button both open the preferences. The page depends on whether a
		// server is configured.
		view.setInlineItemAction(this::onOpenPreferencesClicked);
		view.setItemSelectedAction(this::onSourceSelected);

		// Initial view properties
		view.setInlineItemActionText(Messages.getMessage("SourceDropdownEditSources"));
	}

	@Override
	protected void initialize() {
		super.initialize();

		// Listen for future changes in authentication status, refresh the contents when they do.
		getServiceProvider().getService(PluginEventService.class)
							.addPluginEventListener(
									(AuthenticationStateEventListener) e -> loadSources(),
									AuthenticationStateEventFilter.TEAM_VIEW_SERVERS
							);

		// Listen for events that change the list of sources
		getServiceProvider().getService(PluginEventService.class)
				.addPluginEventListener(
						(SourceStateEventListener) e -> loadSources(),
						Set.of(SourceStateEventFilter.LIST_CHANGED)
				);

		// Initial load
		loadSources();
	}

	private void onSourceSelected(final String sourceId) {
		getModel().ifPresent(model -> {
			// Computed before the model is updated, so the comparison is against the previous
			// active ID.
			final boolean sourceIdChanged = !Objects.equals(sourceId, model.getActiveSourceId());
			// Captured before setSelectedSource so the row change can be detected below.
			final ConfiguredSourceRow previouslySelected = model.getSelectedSource();

			// Update the model
			model.setSelectedSource(getSelectedSource(sourceId, model.getSources()));
			// The active ID is stored as given, even when it is null or unknown and the selected
			// row is a fallback.
			model.setActiveSourceId(sourceId);

			// If the source ID changed then tell the _backend_ what the selection is changed to
			if (sourceIdChanged) {
				// The backend is only told when the ID really changed. The call runs in the
				// background and nothing waits for it.
				Fluent.beginOnBackgroundThread()
						.thenAsync(it -> {
							configurationLoader.updateActiveSource(sourceId);
							return Futures.immediateVoidFuture();
						});
			}

			// If the source row changed, notify the plugin
			if (!ConfiguredSourceRow.areEqual(model.getSelectedSource(), previouslySelected)) {
				// This runs only when the selected row differs, so re-selecting the same row sends
				// no ACTIVE_CHANGED event.
				updateSources();
				getServiceProvider().getService(PluginEventService.class)
						.notifyPluginEventListenersAsync(
								new SourceStateEvent(), Set.of(SourceStateEventFilter.ACTIVE_CHANGED)
						);
			}
		});
	}

	/**
	 * Runs at startup and again on every authentication or source-list change. Each call starts a
	 * new background load.
	 */
	private void loadSources() {
		Fluent.beginOnBackgroundThread()
			.thenAsync(unused -> {
				// Observe the current analysis context
				getServiceProvider().getService(AnalysisContextObservationService.class).observeCurrentContext();

				return configurationLoader.loadSourceConfiguration(false);
			})
			.thenAsync(sourcesModel -> {
				// Update the basic flags based on the model configuration
				getModel().ifPresent(model -> {
					// If we have at least one server configured
					model.setAtLeastOneConfiguredServer(!sourcesModel.getServers().isEmpty());
				});
				// The server and source flags must both be set before updateSources runs, because
				// they choose which view state is shown.
				getModel().ifPresent(model -> {
					// If we have at least one source configured
					model.setAtLeastOneConfiguredSource(!sourcesModel.getSources().isEmpty());
				});

				// Update the sources
				final var sourceMap = createMap(sourcesModel.getSources());
				// The sources must be in the model before onSourceSelected, which resolves the
				// selected row from model.getSources().
				getModel().ifPresent(model -> model.setSources(sourceMap));

				// Set the selected source
				onSourceSelected(sourcesModel.getActiveSourceId());

				// Update the sources
				updateSources();
				return Futures.immediateVoidFuture();
			});
	}

	/**
	 * Falls back to the first entry in map order when the ID is null, empty or unknown, and
	 * returns null only for an empty map. For example, ID "b" with keys a and c gives row a.
	 */
	private ConfiguredSourceRow getSelectedSource(final String activeSourceId, final Map<String, ConfiguredSourceRow> sourceMap) {
		// If the active ID is set and contained in the source map, return it
		if (activeSourceId != null && !activeSourceId.isEmpty() && sourceMap.containsKey(activeSourceId))
			return sourceMap.getOrDefault(activeSourceId, null);
		else if (!sourceMap.isEmpty())
			return sourceMap.entrySet().iterator().next().getValue();
		return null;
	}

	private Map<String, ConfiguredSourceRow> createMap(List<ConfiguredSourceRow> sources)
	{
		// The insertion order keeps the loader's order for both the fallback row and the dropdown
		// items. A duplicate ID replaces the earlier row but keeps its position.
		Map<String, ConfiguredSourceRow> map = new LinkedHashMap<>();
		for (final var source : sources)
			map.put(source.getSourceId(), source);
		return map;
	}

	private void updateSources() {
		// Get the list of source items to display
		Fluent.beginOnMainThread()
			.thenAsync(unused -> {
				// Verify configuration
				getModel().ifPresent(model -> {
					// Each branch assigns the state, and exactly one TeamViewStateEvent is sent
					// per update.
					final TeamViewStateEvent.TeamViewState state;
					// A missing server takes priority: NEEDS_SERVER is reported even if sources
					// are present.
					if (!model.atLeastOneConfiguredServer()) {
						// If we don't have any valid servers configured, prompt the user to add a server.
						getView().ifPresent(view -> {
							view.setButtonBehaviorEnabled(true);
							view.setMainText(Messages.getMessage("SourceDropdownAddServer"));
						});
						state = TeamViewStateEvent.TeamViewState.NEEDS_SERVER;
					} else if (model.atLeastOneConfiguredSource()) {
						// If we have at least one source, update the items list and show the selected source
						final Map<String, String> sourceMap = new LinkedHashMap<>();
						for (final var sourceEntry : model.getSources().entrySet()) {
							sourceMap.put(sourceEntry.getKey(), formatSourceName(sourceEntry.getValue()));
						}
						getView().ifPresent(view -> {
							view.setButtonBehaviorEnabled(false);
							// This branch needs a non-null selected row, because formatSourceName
							// dereferences it.
							view.setMainText(formatSourceName(model.getSelectedSource()));
							view.updateItems(sourceMap);
						});
						state = TeamViewStateEvent.TeamViewState.READY;
					} else {
						// Otherwise we need to tell the user to configure a source
						getView().ifPresent(view -> {
							view.setButtonBehaviorEnabled(true);
							view.setMainText(Messages.getMessage("SourceDropdownEditSources"));
						});
						state = TeamViewStateEvent.TeamViewState.NEEDS_SOURCE;
					}

					// Notify listeners that the team view state changed
					getServiceProvider().getService(PluginEventService.class)
							.notifyPluginEventListenersAsync(
									new TeamViewStateEvent(state),
									DefaultEventFilter.NO_FILTER);
				});

				return Futures.immediateVoidFuture();
			});
	}

	private String formatSourceName(final ConfiguredSourceRow source) {
		return MessageFormat.format(
				Messages.getMessage("SourceSelectionServerNameFormat"),
				source.getServerName(),
				source.getSourceName()
		);
	}

	private void onOpenPreferencesClicked() {
		getModel().ifPresent(model -> {
			// Depending on whether a server is configured, open different preference pages
			final OpenPreferencePageService.PreferencePageEnum page;
			if (model.atLeastOneConfiguredServer())
				page = OpenPreferencePageService.PreferencePageEnum.SOURCES_PAGE;
			else
				page = OpenPreferencePageService.PreferencePageEnum.AUTHENTICATION_PAGE;

			// Open the preference page
			getServiceProvider().getService(OpenPreferencePageService.class)
					.openPreferencePage(page);
		});
	}

	@SuppressWarnings("unused")
	public ConfiguredSourceRow getSelectedSource() {
		// A holder is used because the lambda cannot assign a local. The method returns null when
		// there is no model.
		AtomicReference<ConfiguredSourceRow> selectedSource = new AtomicReference<>();
		getModel().ifPresent(model -> {
			selectedSource.set(model.getSelectedSource());
		});
		return selectedSource.get();
	}
}
