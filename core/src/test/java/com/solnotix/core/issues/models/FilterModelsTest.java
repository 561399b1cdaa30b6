/*
 * Checks three behaviours of the filter models, using values built in place. First, a NamedFilter
 * is turned into its proto with toProto and read back through ProtoUtils.convertNamedFilters.
 * Second, a RemoteFilterModel counts active filters over a list of named filters. Third, a
 * RemoteFilterModel reports a FilterState from its source and error. No services or fakes are
 * involved.
 */
package com.solnotix.core.issues.models;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.v1.services.issues.Filter.FilterKind;
import com.solnotix.controller.v1.services.issues.Modifier.ModifierType;
import com.solnotix.core.issues.models.RemoteFilterModel.FilterState;
import com.solnotix.core.utils.ProtoUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The filter models: a stored filter's way to the controller and back, the active count, and the panel state.
 */
class FilterModelsTest {

    @Test
    void aStoredNamedFilterComesBackWithItsValuesSelectionsChildrenAndModifiers() {
        FilterValue owner = new FilterValue("owner", "ann", "Ann", 2, SelectionState.Selected, null,
            new ArrayList<>(List.of(new FilterValue("team", "core"))));
        // The second value uses the two-argument constructor. Its value then doubles as the
        // display text, and it comes back Unselected, as the assertions below expect.
        Filter users = new Filter("owner", "Owner", FilterKind.MultiSelectWithSearch, List.of(owner, new FilterValue("owner", "bob")),
            List.of(new Modifier("exclude", "Exclude", ModifierType.Unspecified, SelectionState.Selected)));
        NamedFilter stored = new NamedFilter("default", "Default", List.of(users, new Filter("file", "File", FilterKind.Text,
            List.of(new FilterValue("file", "src/")), List.of())));

        // Goes through the proto form and back. The first filter is then compared by kind, display
        // text, selection, child and modifier, and the second by its text value.
        NamedFilter loaded = ProtoUtils.convertNamedFilters(List.of(stored.toProto())).get(0);
        Filter back = loaded.getFilters().get(0);
        assertEquals(FilterKind.MultiSelectWithSearch, back.getFilterKind());
        assertEquals(List.of("Ann", "bob"), back.getFilterValues().stream().map(FilterValue::getDisplayValue).toList());
        assertEquals(List.of(SelectionState.Selected, SelectionState.Unselected),
            back.getFilterValues().stream().map(FilterValue::getSelectionState).toList());
        // The child value survives the round trip inside its parent.
        assertEquals("core", back.getFilterValues().get(0).getChildren().get(0).getValue());
        assertEquals(SelectionState.Selected, back.getModifierList().get(0).getSelectionState());
        assertEquals("src/", loaded.getFilters().get(1).getFilterValues().get(0).getValue());
    }

    @Test
    void eachFilterOfTheFirstNamedFilterCountsOnceWhenSetAndTheOthersNot() {
        // The first named filter mixes a MultiSelect with two selected values, a SingleSelect and
        // a User filter whose values are unselected, and a Text filter holding only a blank. The
        // second named filter has one selected value. The whole list must total 2.
        List<NamedFilter> filters = List.of(new NamedFilter("default", "Default", List.of(
            new Filter("severity", "Severity", FilterKind.MultiSelect, List.of(selected("High"), selected("Medium")), List.of()),
            new Filter("status", "Status", FilterKind.SingleSelect, List.of(new FilterValue("status", "Active")), List.of()),
            new Filter("file", "File", FilterKind.Text, List.of(new FilterValue("file", " ")), List.of()),
            new Filter("owner", "Owner", FilterKind.User, List.of(new FilterValue("owner", "ann")), List.of()))),
            new NamedFilter("other", "Other", List.of(new Filter("type", "Type", FilterKind.MultiSelect, List.of(selected("SQL")), List.of()))));
        // Apart from the default ConfiguredSource and the filter list, every argument is null.
        assertEquals(2, new RemoteFilterModel(null, null, ConfiguredSource.getDefaultInstance(), filters, null).getActiveFilterCount());
        // A model built with nothing counts no active filters.
        assertEquals(0, new RemoteFilterModel().getActiveFilterCount());
    }

    @Test
    void aNotImplementedAnswerOutranksAMissingSourceAndOtherErrorsLeaveItToTheSource() {
        // With no source, a NOT_IMPLEMENTED error still gives NOT_IMPLEMENTED rather than
        // NO_SERVER.
        assertEquals(FilterState.NOT_IMPLEMENTED, new RemoteFilterModel((ConfiguredSource) null,
            new RemoteFilterModel.Error(RemoteFilterModel.Error.NOT_IMPLEMENTED, "")).getFilterState());
        // Any other error code with no source leaves NO_SERVER.
        assertEquals(FilterState.NO_SERVER, new RemoteFilterModel((ConfiguredSource) null,
            new RemoteFilterModel.Error(RemoteFilterModel.Error.INTERNAL_ERROR, "")).getFilterState());
        // An empty model's local state is NO_SERVER as well.
        assertEquals(FilterState.NO_SERVER, new RemoteFilterModel().getLocalFilterState());
    }

    private static FilterValue selected(String id) {
        // id serves as the filter id, the value and the display text; the value is selected and
        // has an empty mutable child list.
        return new FilterValue(id, id, id, 1, SelectionState.Selected, null, new ArrayList<>());
    }
}
