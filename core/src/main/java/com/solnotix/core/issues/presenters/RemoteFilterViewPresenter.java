/*
 * Edits remote issue filters in a view. Text and multi-select choices are kept in the model's maps
 * until Apply copies them onto the filter objects shown in the view. Apply then makes that list
 * the model's filter list, reloads the current user, redraws the view on the main thread and
 * publishes REMOTE_FILTERS_CHANGED. Owner searches go to IssueFilterService on a background
 * thread, and the results come back through a callback that hands them to the view on the main
 * thread. The model must be set before current-user lookups, because they read its configured
 * source.
 */
package com.solnotix.core.issues.presenters;

import com.solnotix.core.issues.models.Filter;
import com.solnotix.core.issues.models.FilterValue;
import com.solnotix.core.issues.models.Modifier;
import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.models.SelectionState;
import com.solnotix.core.issues.models.UserInfo;
import com.solnotix.core.issues.views.RemoteFilterView;
import com.solnotix.core.scan.IssueFilterService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.DefaultEventFilter;
import com.solnotix.core.services.events.types.remote.RemoteFilterViewEvent;
import com.solnotix.core.services.impl.IssueFilterServiceImpl;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.google.common.base.Strings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RemoteFilterViewPresenter extends AbstractViewPresenter<RemoteFilterView, RemoteFilterModel> {
    /**
     * Connects each view control to a handler here, so the view only reports user actions and the
     * presenter decides what they change.
     */
    public RemoteFilterViewPresenter(@NotNull ServiceProvider serviceProvider, @NotNull RemoteFilterView view, @NotNull RemoteFilterModel model) {
        super(serviceProvider, view, model);
        view.setCloseButtonAction(this::onCloseClicked);
        view.setApplyButtonAction(this::onApplyClicked);
        view.setOwnerFilterAction(this::onOwnerFilterDocumentChange);
        view.setTextFilterAction(this::onTextFilterChange);
        view.setMultiSelectFilterAction(this::onMultiSelectWithSearchSelectionChange);
        view.setMultiSelectModifierAction(this::onMultiSelectWithSearchModifierChange);
    }

    /**
     * The model is replaced first because retrieveCurrentUser reads the configured source from
     * whatever model is current.
     */
    public void refreshFilters(RemoteFilterModel model, String serverName) {
        setModel(model);
        retrieveCurrentUser();
        getView().ifPresent(view -> {
            Fluent.beginOnMainThread()
                .then(() -> {
                    view.setServerName(serverName);
                    view.setFilterList(model.getFilterList());
                    view.setError(model.getErrorMessage());
                });
            });

    }

    public List<NamedFilter> getFilters() {
        // Without a model this returns a new empty list rather than null, so callers can iterate
        // the result directly.
        return getModel().map(RemoteFilterModel::getFilterList).orElse(new ArrayList<>());
    }

    public void onCloseClicked() {
        getServiceProvider().getService(PluginEventService.class).notifyPluginEventListenersAsync(
                new RemoteFilterViewEvent(RemoteFilterViewEvent.EventType.HIDE_REMOTE_FILTERS),
                DefaultEventFilter.NO_FILTER);
    }

    /**
     * Only the filters of the first named filter in the view get the pending text and multi-select
     * choices written onto them. The whole view list then replaces the model's list before
     * listeners are notified.
     */
    public void onApplyClicked() {
        getView().ifPresent(view -> {
            List<Filter> filterList = view.getFilterList().get(0).getFilters();

            updateTextFilters(filterList);
            updateMultiSelectWithSearchFilters(filterList);

            getModel().ifPresent(model -> {
                model.setFilterList(view.getFilterList());
                Fluent.beginOnBackgroundThread()
                        .then(this::retrieveCurrentUser)
                        .then(() -> {
                            // The redraw is posted to the main thread, while the change event is
                            // sent from the background thread.
                            Fluent.beginOnMainThread().then(() -> view.setFilterList(model.getFilterList()));
                            getServiceProvider().getService(PluginEventService.class).notifyPluginEventListenersAsync(
                                    new RemoteFilterViewEvent(RemoteFilterViewEvent.EventType.REMOTE_FILTERS_CHANGED),
                                    DefaultEventFilter.NO_FILTER);
                        });
                });
        });
    }

    /**
     * A filter is touched only if its id has an entry in the text map. For example, an entry owner
     * -> "bob" leaves that filter with one FilterValue(owner, "bob"), and an entry owner -> ""
     * leaves it with no values. Filters without an entry keep their values.
     */
    private void updateTextFilters(List<Filter> filters) {
        getModel().ifPresent(model -> {
            Map<String, String> textFiltersValues = model.getTextFilters();
            for (Filter filter : filters) {
                if (textFiltersValues.containsKey(filter.getId())) {
                    // Clear any previously selected values or search text
                    filter.getFilterValues().clear();

                    if (!textFiltersValues.get(filter.getId()).isEmpty()) {
                        filter.getFilterValues().add(new FilterValue(
                                filter.getId(),
                                textFiltersValues.get(filter.getId())));
                    }
                }
            }
        });
    }

    /**
     * Only MultiSelectWithSearch filters are handled. Each value's state is looked up by the
     * value's id and then its display value, while modifier states are looked up by the filter id
     * and then the modifier's display name. A missing or false entry means Unselected, and a value
     * or modifier with no inner map keeps its current state.
     */
    private void updateMultiSelectWithSearchFilters(List<Filter> filters) {
        getModel().ifPresent(model -> {
            for (Filter filter : filters) {
                if (filter.getFilterKind()
                        != com.solnotix.controller.v1.services.issues.Filter.FilterKind.MultiSelectWithSearch) {
                    continue;
                }

                // Update the selection state of filter values that are checked
                Map<String, Map<String, Boolean>> modelMultiSelectSelectionMap = model.getMultiSelectSearchMap();
                if (modelMultiSelectSelectionMap == null) {
                    continue;
                }

                // Updating FilterValues' selection state to the current selection state
                List<String> toRemove = new ArrayList<>();
                // Removals are collected first and applied after this loop, because removing from
                // the list while it is being iterated would fail.
                for (FilterValue filterValue : filter.getFilterValues()) {
                    Map<String, Boolean> filterValueMap = modelMultiSelectSelectionMap.get(filterValue.getId());
                    if (filterValueMap != null) {
                        Boolean isSelected = filterValueMap.get(filterValue.getDisplayValue());
                        SelectionState selectionState =
                                isSelected != null && isSelected ? SelectionState.Selected : SelectionState.Unselected;

                        // Mark any filter values that are no longer selected and are invalid for removal
                        if (selectionState == SelectionState.Unselected && !Strings.isNullOrEmpty(filterValue.getError().getMessage())) {
                            toRemove.add(filterValue.getDisplayValue());
                        }

                        // Update the filter value selection state
                        filterValue.setSelectionState(selectionState);
                    }
                }

                // Remove filter values that are invalid from the filter and any selection model
                for (String filterValue : toRemove) {
                    filter.getFilterValues().removeIf(value -> value.getDisplayValue().equals(filterValue));
                    // The display value is cleared from every inner selection map, not just the
                    // one for this filter, so a removed value is not restored by a later Apply.
                    modelMultiSelectSelectionMap.values().forEach(value -> value.remove(filterValue));
                }

                for (Modifier modifier : filter.getModifierList()) {
                    Map<String, Boolean> modifierMap = model.getMultiSelectModifierMap().get(filter.getId());
                    if (modifierMap != null) {
                        Boolean isSelected = modifierMap.get(modifier.getDisplayName());
                        SelectionState selectionState =
                                isSelected != null && isSelected ? SelectionState.Selected : SelectionState.Unselected;
                        modifier.setSelectionState(selectionState);
                    }
                }
            }
        });
    }

    /**
     * Empty or null search text sends no request. The request time goes to the service and comes
     * back in the response, which passes it to the view together with the search text.
     */
    public void onOwnerFilterDocumentChange(String searchText, Instant timeOfRequest) {
        getView().ifPresent(view -> {
            getModel().ifPresent(model -> {
                if (searchText != null && !searchText.isEmpty()) {
                    Fluent.beginOnBackgroundThread()
                            .then(() -> {
                                getServiceProvider().getService(IssueFilterService.class).getUsers(
                                        model.getConfiguredSource(),
                                        searchText,
                                        timeOfRequest,
                                        this::setOwnerFilterUsers);
                    });
                }
            });
        });
    }

    /**
     * Runs as the service callback, which may arrive off the main thread, so the view updates are
     * posted to the main thread.
     */
    public void setOwnerFilterUsers(IssueFilterServiceImpl.ControllerGetUsersResponse response) {
        getView().ifPresent(view -> {
            Fluent.beginOnMainThread()
                    .then(() -> {
                        view.setUserList(response.getSearchText(), response.getTimeOfRequest(), response.getUsersList());
                        view.setUserError(response.getError().getCode(), response.getError().getMessage());
                    });
        });
    }

    /**
     * The lookup is scheduled on a background thread and returns at once. setCurrentUser receives
     * the result later.
     */
    private void retrieveCurrentUser() {
        getModel().ifPresent(model -> {
            Fluent.beginOnBackgroundThread()
                    .then(() -> getServiceProvider().getService(IssueFilterService.class)
                            .loadCurrentUser(model.getConfiguredSource(), this::setCurrentUser));
        });
    }

    private void setCurrentUser(UserInfo currentUser) {
        getView().ifPresent(view -> {
            view.setCurrentUser(currentUser);
        });
    }

    public void showLoadingMessage() {
        getView().ifPresent(RemoteFilterView::showLoadingMessage);
    }

    /**
     * Only stores the text. Filters change when onApplyClicked runs updateTextFilters.
     */
    public void onTextFilterChange(String filterId, String filterValue) {
        getModel().ifPresent(model -> model.setTextFilters(filterId, filterValue));
    }

    /**
     * The map is stored under the filter id and read by updateMultiSelectWithSearchFilters when
     * Apply is clicked.
     */
    private void onMultiSelectWithSearchSelectionChange(String filterId, Map<String, Boolean> selectionMap) {
        getModel().ifPresent(model -> model.setMultiSelectSearchMap(filterId, selectionMap));
    }

    private void onMultiSelectWithSearchModifierChange(String filterId, Map<String, Boolean> selectionMap) {
        getModel().ifPresent(model -> model.setMultiSelectModifierMap(filterId, selectionMap));
    }
}
