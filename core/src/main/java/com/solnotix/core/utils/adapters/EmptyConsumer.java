/*
 * No-op single-argument consumer; it ignores the value.
 */
package com.solnotix.core.utils.adapters;

import java.util.function.Consumer;

public class EmptyConsumer<T> implements Consumer<T> {
    @Override
    public void accept(T t) {
        // Dummy implementation
    }
}
