/*
 * Presenter that links a remote-filter view to its model for the local issue view. The constructor
 * binds the view's button, text, owner-search and multi-select callbacks to handlers, and the edit
 * handlers only record values in the model's text, selection and modifier maps. On apply, those
 * recorded values are written into the Filter objects of the first NamedFilter shown in the view.
 * The model then takes the view's list, and a background step starts a current-user reload,
 * refreshes the view and sends LOCAL_FILTERS_CHANGED. Owner searches and current-user lookups go
 * through IssueFilterService on background threads.
 */
package com.solnotix.core.issues.presenters.localView;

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
import com.solnotix.core.services.events.types.local.LocalFilterViewEvent;
import com.solnotix.core.services.impl.IssueFilterServiceImpl;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class LocalViewFilterViewPresenter extends AbstractViewPresenter<RemoteFilterView, RemoteFilterModel> {

    public LocalViewFilterViewPresenter(
            @NotNull final ServiceProvider serviceProvider,
            @NotNull final RemoteFilterView view,
            @NotNull final RemoteFilterModel model) {

        // The handlers are bound once, but each one reads getModel() when it runs, so later edits
        // go to whatever model refreshFilters installed last.
        super(serviceProvider, view, model);

        view.setCloseButtonAction(this::onCloseClicked);
        view.setApplyButtonAction(this::onApplyClicked);
        view.setOwnerFilterAction(this::onOwnerFilterDocumentChange);
        view.setTextFilterAction(this::onTextFilterChange);
        view.setMultiSelectFilterAction(this::onMultiSelectWithSearchSelectionChange);
        view.setMultiSelectModifierAction(this::onMultiSelectWithSearchModifierChange);
    }

    /**
     * Swaps in the new model and starts an asynchronous current-user load, then pushes the server
     * name, filter list and error message to the view on the main thread.
     */
    public void refreshFilters(RemoteFilterModel model, String serverName) {
        setModel(model);
        retrieveCurrentUser();
        getView().ifPresent(view -> Fluent.beginOnMainThread()
                .then(() -> {
                    view.setServerName(serverName);
                    view.setFilterList(model.getFilterList());
                    view.setError(model.getErrorMessage());
                }));
    }

    /**
     * Only sends an asynchronous HIDE_LOCAL_FILTERS event to all listeners (NO_FILTER); hiding the
     * view is left to whoever handles it.
     */
    public void onCloseClicked() {
        this.getServiceProvider().getService(PluginEventService.class)
                .notifyPluginEventListenersAsync(new LocalFilterViewEvent(LocalFilterViewEvent.EventType.HIDE_LOCAL_FILTERS), DefaultEventFilter.NO_FILTER);
    }

    /**
     * When no model is set, a fresh empty list is returned instead of the model's list.
     */
    public List<NamedFilter> getFilters() {
        return this.getModel()
                .map(RemoteFilterModel::getFilterList)
                .orElse(new ArrayList<>());
    }

    public void onApplyClicked() {
        this.getView().ifPresent(view -> {
            // Only the first NamedFilter is applied; an empty view list would make get(0) throw
            // IndexOutOfBoundsException.
            NamedFilter namedFilter = view.getFilterList().get(0);
            List<Filter> filterList = namedFilter.getFilters();

            // update text filter
            updateTextFilters(filterList);

            // update multiselect filters
            updateMultiSelectWithSearchFilters(filterList);

            // update and notify the user's options
            getModel().ifPresent(model -> {
                // The view's list holds the same Filter objects the two update methods just
                // changed in place, so the model now sees those edits.
                model.setFilterList(view.getFilterList());

                // retrieveCurrentUser starts its own background task, so the current user may
                // reach the view after the change event has been sent.
                Fluent.beginOnBackgroundThread()
                        .then(this::retrieveCurrentUser)
                        .then(() -> {
                            view.setFilterList(model.getFilterList());

                            this.getServiceProvider().getService(PluginEventService.class)
                                    .notifyPluginEventListenersAsync(new LocalFilterViewEvent(LocalFilterViewEvent.EventType.LOCAL_FILTERS_CHANGED), DefaultEventFilter.NO_FILTER);
                        });
            });
        });
    }

    /**
     * For each filter whose id has a recorded text value, its values are replaced. For example,
     * text "abc" for id "title" leaves a single FilterValue("title", "abc"), and "" leaves the
     * list empty. Filters with no recorded text are left as they are.
     */
    private void updateTextFilters(List<Filter> filters) {
        getModel().ifPresent(model -> {
            Map<String, String> textFiltersValues = model.getTextFilters();
            for (Filter filter : filters) {
                if (textFiltersValues.containsKey(filter.getId())) {
                    filter.getFilterValues().clear();

                    if (!textFiltersValues.get(filter.getId()).isEmpty()) {
                        filter.getFilterValues().add(new FilterValue(filter.getId(), textFiltersValues.get(filter.getId())));
                    }
                }
            }
        });
    }

    public void onOwnerFilterDocumentChange(String searchText, Instant timeOfRequest) {
        getView().ifPresent(view -> getModel().ifPresent(model -> {
            // Null or empty search text starts no lookup, so the view's current user list stays
            // unchanged.
            if (searchText != null && !searchText.isEmpty()) {
                Fluent.beginOnBackgroundThread().then(() -> {
                    this.getServiceProvider().getService(IssueFilterService.class)
                            .getLocalUsers(model.getServerType(), searchText, timeOfRequest, this::setOwnerFilterUsers);
                });
            }
        }));
    }

    /**
     * Callback for getLocalUsers. The search text and request time are passed back so the view can
     * match the response to its request. Both the user list and the error are pushed on the main
     * thread for every response.
     */
    public void setOwnerFilterUsers(IssueFilterServiceImpl.ControllerGetUsersResponse response) {
        getView().ifPresent(view -> Fluent.beginOnMainThread().then(() -> {
            view.setUserList(response.getSearchText(), response.getTimeOfRequest(), response.getUsersList());
            view.setUserError(response.getError().getCode(), response.getError().getMessage());
        }));
    }

    /**
     * Copies the selection and modifier states recorded by the view's callbacks into the matching
     * FilterValue and Modifier objects.
     */
    private void updateMultiSelectWithSearchFilters(List<Filter> filters) {
        this.getModel().ifPresent(model -> {
            for (Filter filter : filters) {
                // Only MultiSelectWithSearch filters take part; all other kinds are skipped.
                if (filter.getFilterKind() != com.solnotix.controller.v1.services.issues.Filter.FilterKind.MultiSelectWithSearch) {
                    continue;
                }
                // The map is keyed by filter value id, then by display value, and holds the
                // selected flag.
                final Map<String, Map<String, Boolean>> modelMultiSelectSelectionMap = model.getMultiSelectSearchMap();
                if (modelMultiSelectSelectionMap == null) {
                    continue;
                }

                // update selection of multiselect with search options
                final List<String> toRemove = new ArrayList<>();
                for (FilterValue filterValue : filter.getFilterValues()) {
                    final Map<String, Boolean> filterValueMap = modelMultiSelectSelectionMap.get(filterValue.getId());
                    if (filterValueMap != null) {
                        final Boolean isSelected = filterValueMap.get(filterValue.getDisplayValue());
                        // A missing or false flag counts as Unselected. For example, with
                        // {"alice": true}, the value "bob" becomes Unselected. Values with no map
                        // entry for their id keep their current state.
                        final SelectionState selectionState = (isSelected != null && isSelected) ? SelectionState.Selected : SelectionState.Unselected;
                        // Unselected values with a non-empty error message are only collected
                        // here, so the list is not changed while it is being iterated.
                        if (selectionState == SelectionState.Unselected && !Strings.isNullOrEmpty(filterValue.getError().getMessage())) {
                            toRemove.add(filterValue.getDisplayValue());
                        }
                        filterValue.setSelectionState(selectionState);
                    }
                }

                // upon applying the filters, remove all unselected user options that have an error.
                // additionally, remove the user from the selection map.
                for (final String filterValue : toRemove) {
                    // Matching is by display value, so every value with that display name is
                    // removed from this filter.
                    filter.getFilterValues()
                            .removeIf(value -> value.getDisplayValue().equals(filterValue));
                    // The name is stripped from every inner selection map, not only the one for
                    // this filter's values.
                    modelMultiSelectSelectionMap.values()
                            .forEach(value -> value.remove(filterValue));
                }

                // we need to update the modifiers
                for (Modifier modifier : filter.getModifierList()) {
                    // The modifier map is keyed by filter id, then by modifier display name. A
                    // filter with no entry leaves its modifiers' states unchanged.
                    final Map<String, Boolean> modifierMap = model.getMultiSelectModifierMap().get(filter.getId());
                    if (modifierMap != null) {
                        final Boolean isSelected = modifierMap.get(modifier.getDisplayName());
                        final SelectionState selectionState = (isSelected != null && isSelected) ? SelectionState.Selected : SelectionState.Unselected;
                        modifier.setSelectionState(selectionState);
                    }
                }
            }
        });

    }

    /**
     * Only records the text in the model; filters change when onApplyClicked runs
     * updateTextFilters.
     */
    public void onTextFilterChange(String filterId, String filterValue) {
        this.getModel().ifPresent(model -> model.setTextFilters(filterId, filterValue));
    }

    /**
     * Stores the whole selection map for the filter id; it is read back by
     * updateMultiSelectWithSearchFilters on apply.
     */
    private void onMultiSelectWithSearchSelectionChange(String filterId, Map<String, Boolean> selectionMap) {
        this.getModel().ifPresent(model -> model.setMultiSelectSearchMap(filterId, selectionMap));
    }

    private void onMultiSelectWithSearchModifierChange(String filderId, Map<String, Boolean> modifierSelectionMap) {
        this.getModel().ifPresent(model -> model.setMultiSelectModifierMap(filderId, modifierSelectionMap));
    }

    /**
     * Starts the lookup and returns at once; the result arrives later through setCurrentUser.
     */
    private void retrieveCurrentUser() {
        this.getModel().ifPresent(model -> Fluent.beginOnBackgroundThread().then(() -> {
            this.getServiceProvider().getService(IssueFilterService.class)
                    .loadCurrentLocalUser(model.getServerType(), this::setCurrentUser);
        }));
    }

    /**
     * Runs on the service callback's thread and updates the view directly, without switching to
     * the main thread.
     */
    private void setCurrentUser(UserInfo currentUser) {
        this.getView().ifPresent(view -> view.setCurrentUser(currentUser));
    }

    public void showLoadingMessage() {
        this.getView().ifPresent(RemoteFilterView::showLoadingMessage);
    }

    public void showFiltersNotSupportedMessage(String scanType) {
        // scanType fills the message's MessageFormat placeholder and is also shown in the
        // server-name slot.
        String message = MessageFormat.format(Messages.getMessage("RemoteFilterIconServerNotImplemented"), scanType);
        this.getView().ifPresent(view -> {
            view.setServerName(scanType);
            view.showFiltersNotSupportedMessage(message);
        });
    }
}
