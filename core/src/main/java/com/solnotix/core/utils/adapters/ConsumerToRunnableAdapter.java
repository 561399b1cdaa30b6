package com.solnotix.core.utils.adapters;

import java.util.function.Consumer;

/**
 * The accepted value is ignored. Every accept call runs the wrapped action once.
 */
public class ConsumerToRunnableAdapter<T> implements Consumer<T> {
    private final Runnable action;

    /**
     * Construct a new Consumer that will call this runnable when accept is called.
     *
     * @param action  action.run() will be called when this Consumer accepts a value.
     */
    public ConsumerToRunnableAdapter(Runnable action) {
        this.action = action;
    }

    @Override
    public void accept(T t) {
        action.run();
    }
}
