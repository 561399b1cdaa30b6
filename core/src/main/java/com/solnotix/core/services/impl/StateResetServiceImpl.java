/*
 * Resets plug-in state across every registered PlugInStateProvider in three phases. First it
 * waits, repeatedly, until no background-work provider reports pending operations. Then it runs
 * every asynchronous reset, and then every synchronous delayed reset. Providers are looked up from
 * the service provider on each call, and the phases are chained through Async.finallyAsync in that
 * order.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.exceptions.AggregateException;
import com.solnotix.core.services.BackgroundWorkStateProvider;
import com.solnotix.core.services.DelayedPlugInStateProvider;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StateResetService;
import com.solnotix.core.services.concurrent.Async;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.google.common.base.Functions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class StateResetServiceImpl implements StateResetService {

    private final ServiceProvider serviceProvider;

    public StateResetServiceImpl(ServiceProvider serviceProvider){
        this.serviceProvider = serviceProvider;
    }

    @Override
    public ListenableFuture<Void> joinPendingOperationsAsync()
    {
        // Background-work providers are picked out of the plug-in providers once, so the same list
        // is reused on every pass of the loop below.
        ImmutableList<PlugInStateProvider> providers = this.serviceProvider.getProviders(PlugInStateProvider.class);

        List<BackgroundWorkStateProvider> backgroundWorkStateProviders = new ArrayList<>();

        for (PlugInStateProvider provider : providers){
            if (provider instanceof BackgroundWorkStateProvider){
                backgroundWorkStateProviders.add((BackgroundWorkStateProvider)provider);
            }
        }

        // Repeats while any provider still reported pending work
        AsyncFunction<Void, Boolean> conditionAndWork = input -> Async.aggregateAsync(
                backgroundWorkStateProviders,
                false,
                (t, u) -> MoreFutures.transform(u.joinPendingOperationsAsync(), (input1) -> input1 || t)
        );

        // Each pass asks every background provider to join and ORs the replies, starting from
        // false. For example, replies false, true, false give true and another pass; all false, or
        // no providers at all, gives false.
        return Async.doWhileAsync(conditionAndWork);
    }

    @Override
    public ListenableFuture<Void> resetAsync() {
        // Wrapping the join in a function defers it, so it starts only when the transform below
        // runs.
        AsyncFunction<Void, Void> joinPendingOperations = input -> joinPendingOperationsAsync();
        ImmutableList<PlugInStateProvider> providers = this.serviceProvider.getProviders(PlugInStateProvider.class);

        // Held as a Supplier so no provider reset starts until the chain invokes it.
        Supplier<ListenableFuture<Void>> resetAsyncOperation = () -> {
            List<ListenableFuture<Void>> operations = new ArrayList<>();

            for (PlugInStateProvider provider : providers){
                try{
                    operations.add(provider.resetAsync());
                }
                catch (Throwable e){
                    operations.add(Futures.immediateFailedFuture(e));
                }
            }

            // allAsList fails if any reset failed; the list of nulls is collapsed to a single null
            // to fit Void.
            return MoreFutures.transform(Futures.allAsList(operations), Functions.constant(null));
        };

        // Synchronous resets run one after another, and each throwable is collected, so every
        // delayed provider is tried even after an earlier one fails.
        Supplier<ListenableFuture<Void>> resetOperation = () -> {
            List<Throwable> exceptions = new ArrayList<>();

            for (PlugInStateProvider provider : providers)
            {
                DelayedPlugInStateProvider stateProvider;

                if (!(provider instanceof  DelayedPlugInStateProvider)){
                    continue;
                }

                stateProvider = (DelayedPlugInStateProvider)provider;

                try{
                    stateProvider.reset();
                }
                catch (Throwable t){
                    exceptions.add(t);
                }
            }

            // No errors give a null result, a single error is failed as it is, and two or more are
            // wrapped in one AggregateException.
            if (exceptions.isEmpty()){
                return MoreFutures.immediateNull();
            }
            else if (exceptions.size() == 1){
                return Futures.immediateFailedFuture(exceptions.get(0));
            }
            else{
                return Futures.immediateFailedFuture(new AggregateException(exceptions));
            }
        };

        // Nesting fixes the order: join first, then resetAsyncOperation, then resetOperation on
        // the outermost level.
        return Async.finallyAsync(
            Async.finallyAsync(
                    MoreFutures.transformAsync(MoreFutures.immediateNull(), joinPendingOperations),
                    resetAsyncOperation),
            resetOperation);
    }
}
