/*
 * Keeps a set of plugin state listeners and passes each state change to every listener, one
 * background task per listener. Adding and removing are synchronized so the check-then-add on the
 * concurrent queue cannot race into a duplicate. Notification is not synchronized and walks the
 * queue's weakly consistent iterator. resetAsync drops every listener and returns a future that is
 * already complete.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPluginStateService implements PluginStateService, PlugInStateProvider {

    /**
     * Thread safe list of listeners.
     */
    private final ConcurrentLinkedQueue<PluginStateChangeListener> pluginStateChangeListeners = new ConcurrentLinkedQueue<>();

    @Override
    public synchronized void addPluginStateChangedListener(PluginStateChangeListener listener) {
        // The contains check and the add are separate queue operations, so the method lock keeps
        // them together; adding a listener that is already present does nothing.
        if (!pluginStateChangeListeners.contains(listener)) {
            this.pluginStateChangeListeners.add(listener);
        }
    }

    @Override
    public synchronized void removePluginStateChangedListener(PluginStateChangeListener listener) {
        this.pluginStateChangeListeners.remove(listener);
    }

    @Override
    public void notifyListenersOfStateChange(PluginStateTypeEnum changeType) {
        for (PluginStateChangeListener listener : pluginStateChangeListeners) {
            // Each listener is handed to its own background task instead of being called directly
            // on the notifying thread.
            Threading.runOnBackgroundThreadAsync(ignored -> {
                listener.notifyStateChanged(changeType);
                return Futures.immediateVoidFuture();
            });
        }
    }

    @NotNull
    @Override
    public ListenableFuture<Void> resetAsync() {
        pluginStateChangeListeners.clear();
        return MoreFutures.immediateNull();
    }

}
