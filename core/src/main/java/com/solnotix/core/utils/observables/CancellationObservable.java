/*
 * Tells registered observers about a cancellation and keeps a flag that polling code reads through
 * cancelled().
 */
package com.solnotix.core.utils.observables;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicReference;

public class CancellationObservable extends Observable {

    AtomicReference<Boolean> cancelled = new AtomicReference<>(false);

    public CancellationObservable() {
        super();
    }

    public void cancel() {
        cancelled.set(true);
        // Without setChanged, notifyObservers sends nothing. Each call to cancel notifies
        // observers again.
        setChanged();
        notifyObservers();
    }

    public boolean cancelled() {
        return cancelled.get();
    }
}
