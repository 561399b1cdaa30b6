/*
 * Keeps a set of scan-state listeners and passes each raised ScanStateChangedEvent to all of them,
 * starting delivery through a Fluent chain that begins on a background thread rather than on the
 * caller's.
 */
package com.solnotix.core.scan.service.internal;

import com.solnotix.core.scan.service.ScanStateChangedEvent;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.impl.ProviderBase;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Implementation of the {@link ScanStateService}.
 */
public class ScanStateServiceImpl extends ProviderBase implements ScanStateService {
    // simple implementation of an event bus
    private final Set<Consumer<ScanStateChangedEvent>> listeners = ConcurrentHashMap.newKeySet();

    /**
     * Constructor.
     *
     * @param serviceProvider
     */
    public ScanStateServiceImpl(ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public void subscribe(Consumer<ScanStateChangedEvent> listener) {
        // The set is a concurrent key set, so subscribing the same listener twice keeps one entry
        // and it gets each event once; adds and removes may run while raise is iterating.
        listeners.add(listener);
    }

    @Override
    public void unsubscribe(Consumer<ScanStateChangedEvent> listener) {
        listeners.remove(listener);
    }

    @Override
    public void raise(ScanStateChangedEvent event) {
        // raise returns before any listener runs, and the loop walks the set as it stands when the
        // background step executes, so a listener subscribed in between may also receive this
        // event.
        Fluent.beginOnBackgroundThread().thenAsync(v -> {
            for (Consumer<ScanStateChangedEvent> listener : listeners) {
                listener.accept(event);
            }

            return Futures.immediateVoidFuture();
        });
    }
}
