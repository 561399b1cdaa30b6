/*
 * Defines a single-direction converter, with a default method that converts a list item by item.
 */
package com.solnotix.core.models.converters;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OneWayConverter<TFrom, TTo> {
    @Nullable
    TTo convert(@NotNull TFrom value);

    @NotNull
    default List<TTo> convertMany(@NotNull List<? extends TFrom> itemsToConvert) {
        // The output keeps the input's order and size, and any null from convert stays in the
        // list.
        List<TTo> output = new ArrayList<>();
        for (TFrom item : itemsToConvert) {
            output.add(convert(item));
        }
        return output;
    }
}
