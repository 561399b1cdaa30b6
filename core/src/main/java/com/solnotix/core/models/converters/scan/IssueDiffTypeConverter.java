/*
 * Maps core issue diff types to the service's diff values and back, pairing NEW with New, ABSENT
 * with Fixed and ALL with ALL.
 */
package com.solnotix.core.models.converters.scan;

import com.solnotix.controller.v1.services.issues.IssueDiffValue;
import com.solnotix.core.models.converters.TwoWayConverter;
import com.solnotix.core.models.scan.IssueDiffType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueDiffTypeConverter implements TwoWayConverter<IssueDiffType, IssueDiffValue> {
    @Override
    @Nullable
    public IssueDiffValue convert(@NotNull IssueDiffType issueDiffType) {
        // The switch covers all three IssueDiffType constants with no default, so adding a
        // constant stops compilation here until it is mapped.
        return switch (issueDiffType) {
            case ALL -> IssueDiffValue.ALL;
            case NEW -> IssueDiffValue.New;
            case ABSENT -> IssueDiffValue.Fixed;
        };
    }

    @Override
    @Nullable
    public IssueDiffType convertBack(@NotNull IssueDiffValue value) {
        return switch (value) {
            case ALL -> IssueDiffType.ALL;
            case Fixed -> IssueDiffType.ABSENT;
            case New -> IssueDiffType.NEW;
            // Any value outside the three mapped ones converts back to null.
            default -> null;
        };
    }
}
