/*
 * Converts issue filters, modifiers, selection states and users between the controller's protobuf
 * messages and the plugin's own model classes. The inbound direction walks named filters, then
 * their filters, then each filter's values (recursing through children) and modifiers. The
 * outbound direction rebuilds protobuf FilterValue trees and Modifiers with builders. Selection
 * states map both ways, and any state other than Selected becomes Unselected. Fully qualified
 * names tell apart the protobuf and model types that share a simple name.
 */
package com.solnotix.core.utils;

import com.solnotix.controller.services.users.UsersResponse;
import com.solnotix.controller.v1.services.issues.NamedFilter;
import com.solnotix.core.issues.models.Filter;
import com.solnotix.core.issues.models.FilterValue;
import com.solnotix.core.issues.models.Modifier;
import com.solnotix.core.issues.models.SelectionState;
import com.solnotix.core.issues.models.UserInfo;

import java.util.List;
import java.util.stream.Collectors;

public enum ProtoUtils {
    ;

    /**
     * The imported NamedFilter is the protobuf type, and the result is built from the model type
     * of the same name. A null input list throws.
     */
    public static List<com.solnotix.core.issues.models.NamedFilter> convertNamedFilters(List<NamedFilter> namedFilters) {
        return namedFilters.stream()
                .map(namedFilter -> {
                    List<Filter> filters = namedFilter.getFiltersList().stream().map(filter -> {
                        List<FilterValue> filterValues = filter.getFilterValueList().stream()
                                .map(ProtoUtils::convertFilterValue)
                                .collect(Collectors.toList());
                        // Stream.toList returns an unmodifiable list, unlike the Collectors.toList
                        // lists used for filters and values, so the modifier list in each Filter
                        // must not be changed in place.
                        List<Modifier> modifiers = filter.getModifierList().stream().map(ProtoUtils::convertToModifier).toList();

                        return new Filter(filter.getId(),
                                filter.getDisplayName(),
                                filter.getFilterKind(),
                                filterValues,
                                modifiers
                        );
                    })
                    .collect(Collectors.toList());

                    return new com.solnotix.core.issues.models.NamedFilter(namedFilter.getId(), namedFilter.getDisplayName(), filters);
        }).collect(Collectors.toList());
    }

    /**
     * Recursion goes as deep as the nesting of children. A leaf value has an empty child list,
     * which ends the recursion. The protobuf error field is copied into the model.
     */
    public static FilterValue convertFilterValue(com.solnotix.controller.v1.services.issues.FilterValue filterValue) {
        List<FilterValue> children = filterValue.getChildrenList()
                .stream().map(ProtoUtils::convertFilterValue).collect(Collectors.toList());
        return new FilterValue(
        filterValue.getId(),
                filterValue.getValue(),
                filterValue.getDisplayValue(),
                filterValue.getCount(),
                convertSelectionState(filterValue.getState()),
                filterValue.getError(),
                children);
    }

    /**
     * UNRECOGNIZED is protobuf's placeholder for wire values that this build does not know. The
     * return after the switch covers any other constant, so the method always returns a state.
     */
    public static SelectionState convertSelectionState(com.solnotix.controller.v1.services.issues.SelectionState selectionState) {
        switch (selectionState) {
            case Selected:
                return SelectionState.Selected;
            case Unselected:
            case UNRECOGNIZED:
                return SelectionState.Unselected;
        }
        return SelectionState.Unselected;
    }

    public static Modifier convertToModifier(com.solnotix.controller.v1.services.issues.Modifier modifier) {
        return new Modifier(
                modifier.getId(),
                modifier.getDisplayName(),
                modifier.getModifierType(),
                convertSelectionState(modifier.getState())
        );
    }

    /**
     * Sets the id, value, display value, count and state, then adds the converted children, so a
     * nested tree is rebuilt from the leaves up. Protobuf setters reject null, so each of these
     * model fields must be non-null.
     */
    public static com.solnotix.controller.v1.services.issues.FilterValue convertToProtoFilterValue(FilterValue filterValue) {
        List<com.solnotix.controller.v1.services.issues.FilterValue> children = filterValue.getChildren()
                .stream().map(ProtoUtils::convertToProtoFilterValue).collect(Collectors.toList());
        com.solnotix.controller.v1.services.issues.FilterValue.Builder builder = com.solnotix.controller.v1.services.issues.FilterValue.newBuilder()
                .setId(filterValue.getId())
                .setValue(filterValue.getValue())
                .setDisplayValue(filterValue.getDisplayValue())
                .setCount(filterValue.getCount())
                .setState(convertToProtoSelectionState(filterValue.getSelectionState()));

        return builder.addAllChildren(children).build();
    }

    /**
     * Any model state other than Selected maps to Unselected.
     */
    public static com.solnotix.controller.v1.services.issues.SelectionState convertToProtoSelectionState(SelectionState selectionState) {
        switch (selectionState) {
            case Selected:
                return com.solnotix.controller.v1.services.issues.SelectionState.Selected;
            case Unselected:
            default:
                return com.solnotix.controller.v1.services.issues.SelectionState.Unselected;
        }

    }

    /**
     * The last constructor argument is always passed as null.
     */
    public static UserInfo convertUserInfo(UsersResponse.UserInfo userInfo) {
        return new UserInfo(userInfo.getId(), userInfo.getOrganizationId(), userInfo.getEmail(), userInfo.getFirstName(), userInfo.getLastName(), userInfo.getDisplayName(),
                null);
    }

    /**
     * The protobuf setters reject null, so the model's id, display name and modifier type must be
     * non-null.
     */
    public static com.solnotix.controller.v1.services.issues.Modifier convertToProtoModifier(Modifier modifier) {
        return com.solnotix.controller.v1.services.issues.Modifier.newBuilder()
                .setId(modifier.getId())
                .setDisplayName(modifier.getDisplayName())
                .setModifierType(modifier.getModifierType())
                .setState(convertToProtoSelectionState(modifier.getSelectionState()))
                .build();
    }
}
