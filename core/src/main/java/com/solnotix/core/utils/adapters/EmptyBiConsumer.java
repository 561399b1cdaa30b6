/*
 * No-op two-argument consumer; it ignores both values.
 */
package com.solnotix.core.utils.adapters;

import java.util.function.BiConsumer;

public class EmptyBiConsumer<T, U> implements  BiConsumer<T, U> {
    @Override
    public void accept(T t, U u) {

    }
}
