/*
 * Holds the filter data shown for one remote issue source. The data is a remote configured source
 * or a local config source with a server type, an optional error, a list of named filters, and
 * three maps keyed by filter id that collect text and selection input. getFilterState and
 * getLocalFilterState report whether filtering can run, and a not-implemented error outranks
 * either source. getActiveFilterCount counts only filters in the first named filter list that
 * carry a value. While an error is present, getFilterList hides the stored list. The three maps
 * start empty and are filled one id at a time by their setters.
 */
package com.solnotix.core.issues.models;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.core.models.view.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RemoteFilterModel implements Model {

    private final ConfigSource localSource;
    private final ServerType serverType;
    private final ConfiguredSource remoteSource;
    /**
     * Null means no error. Any error makes getFilterList return an empty list, and code 501 also
     * turns both filter states into NOT_IMPLEMENTED.
     */
    private final Error error;
    /**
     * Not final because setFilterList replaces it. The constructor swaps a null argument for an
     * empty list so getActiveFilterCount can call isEmpty without a null check.
     */
    private List<NamedFilter> filterList;
    /**
     * Text entered per filter id, written by setTextFilters.
     */
    private Map<String, String> textFilterMap;
    /**
     * Per filter id, a map from option to its checked flag, written by setMultiSelectSearchMap.
     */
    private Map<String, Map<String, Boolean>> multiSelectWithSearchMaps;
    /**
     * Per filter id, a map of modifier flags, written by setMultiSelectModifierMap.
     */
    private Map<String, Map<String, Boolean>> multiSelectModifierMap;

    /**
     * Every source is null here, so both filter states report NO_SERVER unless an error is later
     * involved.
     */
    public RemoteFilterModel() {
        this(null, null, null, new ArrayList<>(), null);
    }

    public RemoteFilterModel(
            ConfiguredSource remoteSource,
            Error error
    ) {
        this(null, null, remoteSource, new ArrayList<>(), error);
    }

    public RemoteFilterModel(
            ConfigSource localSource,
            ServerType serverType,
            Error error
    ) {
        this(localSource, serverType, null, new ArrayList<>(), error);
    }

    public RemoteFilterModel(
            ConfigSource localSource,
            ServerType serverType,
            ConfiguredSource remoteSource,
            List<NamedFilter> filterList,
            Error error
    ) {
        this.localSource = localSource;
        this.serverType = serverType;
        this.remoteSource = remoteSource;
        // A null list becomes an empty ArrayList, so the other methods can treat the list as
        // non-null after construction.
        this.filterList = filterList == null ? new ArrayList<>() : filterList;
        this.error = error;

        this.textFilterMap = new HashMap<>();
        this.multiSelectWithSearchMaps = new HashMap<>();
        this.multiSelectModifierMap = new HashMap<>();
    }

    public enum FilterState {
        /**
         * Remote filter is valid and fully enabled.
         */
        ENABLED,

        /**
         * No source is configured, or the configured source has no known server type.
         */
        NO_SERVER,

        /**
         * The server doesn't support remote filters.
         */
        NOT_IMPLEMENTED,
    }

    public FilterState getFilterState() {
        // The error check runs first, so a 501 error returns NOT_IMPLEMENTED even when a fully
        // configured source is present.
        if (error != null && error.isNotImplemented()) {
            return FilterState.NOT_IMPLEMENTED;
        }

        // NO_SERVER is returned only for a missing remoteSource or a present inner source with a
        // null server type. A remoteSource whose getSource() returns null falls through to
        // ENABLED.
        if (remoteSource == null || (remoteSource.getSource() != null && remoteSource.getSource().getServerType() == null)) {
            return FilterState.NO_SERVER;
        } else {
            return FilterState.ENABLED;
        }
    }

    public FilterState getLocalFilterState() {
        if (error != null && error.isNotImplemented()) {
            return FilterState.NOT_IMPLEMENTED;
        }

        // Unlike getFilterState, only the null check on localSource matters here. The stored
        // serverType is not consulted.
        if (localSource == null) {
            return FilterState.NO_SERVER;
        } else {
            return FilterState.ENABLED;
        }
    }

    public long getActiveFilterCount() {
        long activeCount = 0;

        // Only the first named filter list is taken into account.
        if (!filterList.isEmpty()) {
            for (Filter filter : filterList.get(0).getFilters()) {
                switch (filter.getFilterKind()) {
                    case Text:
                    case User:
                        // Text and User filters count once if any value has a non-blank display
                        // value. For example, values "" and "  " add 0, while "", "abc" adds 1.
                        final boolean filterHasValue = filter.getFilterValues().stream().anyMatch(value -> StringUtils.isNotBlank(value.getDisplayValue()));
                        activeCount += (filterHasValue) ? 1 : 0;
                        break;
                    case SingleSelect:
                    case MultiSelect:
                    case MultiSelectWithSearch:
                        // Select-type filters count once if at least one value is Selected. Three
                        // selected values in one filter still add only 1.
                        final boolean filterIsSelected = filter.getFilterValues().stream().anyMatch(value -> value.getSelectionState() == SelectionState.Selected);
                        activeCount += (filterIsSelected) ? 1 : 0;
                        break;
                    default:
                        break;  // Unhandled cases are ignored
                }
            }
        }

        return activeCount;
    }

    // ========================================================================
    // Getters and Setters
    // ========================================================================

    /**
     * Returns the configured server that is the subject of the current filter data.
     */
    public ConfiguredSource getConfiguredSource() {
        return this.remoteSource;
    }

    public ServerType getServerType() { return this.serverType; }

    public void setFilterList(List<NamedFilter> newList) {
        filterList = newList;
    }

    public List<NamedFilter> getFilterList() {
        // With an error, a fresh empty ArrayList is built on each call, so callers that change it
        // never touch the stored list.
        if (error == null) {
            return filterList;
        } else {
            return new ArrayList<>();
        }
    }

    public String getErrorMessage() {
        if (error != null) {
            return error.getMessage();
        } else {
            // With no error the message is the empty string, never null.
            return "";
        }
    }

    public Map<String, String> getTextFilters() {
        return textFilterMap;
    }

    public void setTextFilters(String id, String text) {
        // put overwrites any earlier text stored for the same id.
        this.textFilterMap.put(id, text);
    }

    public Map<String, Map<String, Boolean>> getMultiSelectSearchMap() {
        return multiSelectWithSearchMaps;
    }

    public void setMultiSelectSearchMap(String id, Map<String, Boolean> selectionMap) {
        this.multiSelectWithSearchMaps.put(id, selectionMap);
    }

    public Map<String, Map<String, Boolean>> getMultiSelectModifierMap() {
        return multiSelectModifierMap;
    }

    public void setMultiSelectModifierMap(String id, Map<String, Boolean> modifierMap) {
        this.multiSelectModifierMap.put(id, modifierMap);
    }

    public static class Error {
        public static final int INTERNAL_ERROR = 500;
        /**
         * Only this code is checked by isNotImplemented. A 500 error or any other code still hides
         * the filter list, but the filter states then follow the sources.
         */
        public static final int NOT_IMPLEMENTED = 501;

        private final int code;
        private final String message;
        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public boolean isNotImplemented() {
            return (code == NOT_IMPLEMENTED);
        }

        public String getMessage() {
            return message;
        }
    }
}
