/*
 * Extends the one-way converter with a reverse conversion and its list form, so one class maps
 * values both ways.
 */
package com.solnotix.core.models.converters;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TwoWayConverter<TFrom, TTo> extends OneWayConverter<TFrom, TTo> {
    @Nullable
    TFrom convertBack(@NotNull TTo value);

    @NotNull
    default List<TFrom> convertBackMany(@NotNull List<? extends TTo> itemsToConvert) {
        // The output matches the input's order, with a null entry wherever convertBack returns
        // null.
        List<TFrom> output = new ArrayList<>();
        for (TTo item : itemsToConvert) {
            output.add(convertBack(item));
        }
        return output;
    }
}
