/*
 * Adapts a ServiceProvider to the three state-provider interfaces. Each call goes to the wrapped
 * provider when that provider implements the matching interface; otherwise it returns a neutral
 * result. Each method checks its own interface separately, so a provider that implements only some
 * of them gets real behaviour for those and a no-op for the rest.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.BackgroundWorkStateProvider;
import com.solnotix.core.services.DelayedPlugInStateProvider;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

public class ServiceProviderStateProvider implements
        BackgroundWorkStateProvider
        , PlugInStateProvider
        ,DelayedPlugInStateProvider{
    @NotNull
    private final ServiceProvider serviceProvider;

    public ServiceProviderStateProvider(@NotNull ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> joinPendingOperationsAsync() {
     // Returning false reports no pending work, so this wrapper never keeps a caller's join loop
     // repeating on its behalf.
     if (!(serviceProvider instanceof BackgroundWorkStateProvider)){
         return Futures.immediateFuture(false);
     }
     BackgroundWorkStateProvider stateProvider  = (BackgroundWorkStateProvider)serviceProvider;
        return stateProvider.joinPendingOperationsAsync();
    }

    @Override
    @NotNull
    public ListenableFuture<Void> resetAsync() {
        // Without the interface, the reset completes at once with a null result.
        if (!(serviceProvider instanceof PlugInStateProvider)){
            return MoreFutures.immediateNull();
        }
        PlugInStateProvider stateProvider  = (PlugInStateProvider)serviceProvider;
        return stateProvider.resetAsync();
    }

    @Override
    public void reset() {
        // The synchronous reset is skipped without error when the wrapped provider lacks the
        // delayed interface.
        if (!(serviceProvider instanceof DelayedPlugInStateProvider)){
            return ;
        }
        DelayedPlugInStateProvider stateProvider  = (DelayedPlugInStateProvider)serviceProvider;
        stateProvider.reset();
    }
}
