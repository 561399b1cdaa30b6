/*
 * Lazily creates and caches one service per class and one immutable list of providers per class,
 * and lets callers substitute factories before the first request. Both lookups follow the same
 * path: check the cache, guard against re-entrant lookup on the current thread, call an override
 * supplier or the subclass hook, then publish with putIfAbsent so that the first value stored wins
 * a race. Created instances that implement PlugInStateProvider are queued in statefulServices,
 * which joinPendingOperationsAsync, resetAsync and reset walk. Replacements must happen before the
 * class is first requested, and reset clears every cache, override and queued instance.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.exceptions.AggregateException;
import com.solnotix.core.services.BackgroundWorkStateProvider;
import com.solnotix.core.services.DelayedPlugInStateProvider;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Async;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.internal.test.TestableServiceProvider;
import com.google.common.base.Functions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractServiceProvider implements
    ServiceProvider,
    TestableServiceProvider,
    BackgroundWorkStateProvider,
    PlugInStateProvider,
    DelayedPlugInStateProvider
{
    /**
     * Cached in place of a null result from getServiceImpl, so a missing service is remembered and
     * later lookups throw without calling the subclass again.
     */
    private static final Object NO_IMPLEMENTATION = new Object();

    private final ConcurrentHashMap<Class<?>, Object> services;
    private final ConcurrentHashMap<Class<?>, ImmutableList<?>> providers;
    private final ConcurrentHashMap<Class<?>, Supplier<?>> serviceOverrides;
    private final ConcurrentHashMap<Class<?>, Supplier<? extends ImmutableList<?>>> providerOverrides;
    private final ConcurrentLinkedQueue<PlugInStateProvider> statefulServices;
    /**
     * The set is per thread and is shared by both lookup kinds, so a getProviders(X) call made
     * while getService(X) is still building also throws.
     */
    private final ThreadLocal<Set<Class<?>>> activeLookups;

    public AbstractServiceProvider()
    {
        this.services = new ConcurrentHashMap<>();
        this.providers = new ConcurrentHashMap<>();
        this.serviceOverrides = new ConcurrentHashMap<>();
        this.providerOverrides = new ConcurrentHashMap<>();
        this.statefulServices = new ConcurrentLinkedQueue<>();
        this.activeLookups = ThreadLocal.withInitial(HashSet::new);
    }

    @Override
    @NotNull
    public final <T> T getService(@NotNull Class<T> clazz)
    {
        Object result = services.get(clazz);

        if (result == null)
        {
            // Set.add returns false when this thread is already resolving the class, meaning a
            // factory asked for its own type directly or through a chain, which would otherwise
            // recurse without end.
            if (!activeLookups.get().add(clazz))
            {
                throw new IllegalStateException("Cannot recursively create services.");
            }

            T typedResult;
            try
            {
                Supplier<? extends T> factory = (Supplier<? extends T>) serviceOverrides.get(clazz);

                if (factory != null)
                {
                    typedResult = factory.get();
                }
                else
                {
                    typedResult = getServiceImpl(clazz);
                }
            }
            finally
            {
                // Removal sits in finally so a factory that throws does not leave the class
                // marked, and a later lookup on this thread can retry.
                activeLookups.get().remove(clazz);
            }

            // putIfAbsent returns the value another thread stored first, or null when this
            // thread's value was stored.
            result = services.putIfAbsent(clazz, typedResult != null ? typedResult : NO_IMPLEMENTATION);

            // Only the thread whose instance was stored returns and queues it; a losing thread's
            // instance is dropped and the cached value is returned below.
            if (result == null && typedResult != null)
            {
                if (typedResult instanceof PlugInStateProvider)
                {
                    statefulServices.add((PlugInStateProvider)typedResult);
                }

                return typedResult;
            }
            else if (result == null)
            {
                // This thread stored the sentinel itself, so control falls through to the throw.
                result = NO_IMPLEMENTATION;
            }
        }

        // Example: getServiceImpl returns null for Foo, the sentinel is cached, and this call and
        // every later one throw until reset.
        if (result == NO_IMPLEMENTATION)
        {
            throw new IllegalArgumentException(String.format("No implementation of the %s service was found", clazz.getName()));
        }
        else
        {
            return clazz.cast(result);
        }
    }

    @Override
    @NotNull
    public final <T> ImmutableList<T> getProviders(@NotNull Class<T> clazz)
    {
        ImmutableList<?> result = providers.get(clazz);

        if (result == null)
        {
            if (!activeLookups.get().add(clazz))
            {
                throw new IllegalStateException("Cannot recursively create services.");
            }

            ImmutableList<T> typedResult;
            try
            {
                Supplier<? extends ImmutableList<T>> factory = (Supplier<ImmutableList<T>>)providerOverrides.get(clazz);

                if (factory != null)
                {
                    typedResult = factory.get();
                }
                else
                {
                    typedResult = getProvidersImpl(clazz);
                }
            }
            finally
            {
                activeLookups.get().remove(clazz);
            }

            // ConcurrentHashMap rejects null values, so an override supplier that returns null
            // makes this call throw NullPointerException.
            result = providers.putIfAbsent(clazz, typedResult);

            if (result == null)
            {
                // Lists resolved for PlugInStateProvider itself are not queued, so those instances
                // join reset and join only if another lookup reaches them.
                if (clazz != PlugInStateProvider.class)
                {
                    for (Object provider : typedResult)
                    {
                        if (provider instanceof PlugInStateProvider)
                        {
                            statefulServices.add((PlugInStateProvider)provider);
                        }
                    }
                }

                result = typedResult;
            }
        }

        ImmutableList<T> typedResult = (ImmutableList<T>)result;

        return typedResult;
    }

    @Override
    public final <T> void replaceService(@NotNull Class<T> clazz, T implementation)
    {
        // Suppliers.ofInstance hands back the same object on every get; a null implementation
        // leads to the sentinel and an IllegalArgumentException on lookup.
        replaceService(clazz, Suppliers.ofInstance(implementation));
    }

    @Override
    public final <T> void replaceService(@NotNull Class<T> clazz, @NotNull Supplier<? extends T> factory)
    {
        if (!canReplaceService(clazz))
        {
            throw new UnsupportedOperationException(String.format("The %s service cannot be overridden in this environment.", clazz.getName()));
        }

        // A cached sentinel also counts as requested, so a service already found missing cannot be
        // replaced until reset.
        if (services.get(clazz) != null)
        {
            throw new IllegalStateException(String.format("The %s service has already been requested.", clazz.getName()));
        }

        serviceOverrides.put(clazz, factory);
    }

    @Override
    public final <T> void replaceProviders(@NotNull Class<T> clazz, @NotNull ImmutableList<T> implementations)
    {
        replaceProviders(clazz, Suppliers.ofInstance(implementations));
    }

    @Override
    public final <T> void replaceProviders(@NotNull Class<T> clazz, @NotNull Supplier<? extends ImmutableList<T>> implementations)
    {
        if (!canReplaceProviders(clazz))
        {
            throw new UnsupportedOperationException(String.format("The %s provider(s) cannot be overridden in this environment.", clazz.getName()));
        }

        if (providers.get(clazz) != null)
        {
            throw new IllegalStateException(String.format("The %s provider has already been requested.", clazz.getName()));
        }

        providerOverrides.put(clazz, implementations);
    }

    @NotNull
    @Override
    public ListenableFuture<Boolean> joinPendingOperationsAsync()
    {
        // Only queued instances that also implement BackgroundWorkStateProvider are joined.
        List<BackgroundWorkStateProvider> backgroundWorkStateProviders = new ArrayList<>();
        for (PlugInStateProvider provider : statefulServices)
        {
            if (provider instanceof BackgroundWorkStateProvider)
            {
                backgroundWorkStateProviders.add((BackgroundWorkStateProvider) provider);
            }
        }

        // Starting from false, each provider's join result is ORed into the accumulated value, so
        // a single true result makes the outcome true.
        return Async.aggregateAsync(
            backgroundWorkStateProviders,
            false,
            (accumulated, provider) -> MoreFutures.transform(provider.joinPendingOperationsAsync(), result -> result || accumulated));
    }

    @NotNull
    @Override
    public ListenableFuture<Void> resetAsync()
    {
        List<ListenableFuture<Void>> operations = new ArrayList<>();
        for (PlugInStateProvider provider : statefulServices)
        {
            try
            {
                operations.add(provider.resetAsync());
            }
            catch (Throwable e)
            {
                // A provider that throws synchronously becomes a failed future, so the remaining
                // providers are still reset; allAsList then fails the combined future.
                operations.add(Futures.immediateFailedFuture(e));
            }
        }

        return MoreFutures.transform(Futures.allAsList(operations), Functions.constant(null));
    }

    @Override
    public void reset()
    {
        try
        {
            List<Throwable> exceptions = new ArrayList<>();
            for (PlugInStateProvider provider : statefulServices)
            {
                // Only DelayedPlugInStateProvider instances get the synchronous reset, and every
                // failure is collected so that all of them run.
                if (!(provider instanceof DelayedPlugInStateProvider))
                {
                    continue;
                }

                DelayedPlugInStateProvider stateProvider = (DelayedPlugInStateProvider) provider;

                try
                {
                    stateProvider.reset();
                }
                catch (Throwable t)
                {
                    exceptions.add(t);
                }
            }

            // A single failure is rethrown unchanged when unchecked and wrapped when checked; two
            // or more are wrapped together in an AggregateException.
            if (exceptions.size() == 1)
            {
                if (exceptions.get(0) instanceof RuntimeException)
                {
                    throw (RuntimeException)exceptions.get(0);
                }
                else if (exceptions.get(0) instanceof Error)
                {
                    throw (Error)exceptions.get(0);
                }
                else
                {
                    throw new RuntimeException(exceptions.get(0));
                }
            }
            else if (exceptions.size() > 1)
            {
                throw new AggregateException(exceptions);
            }
        }
        finally
        {
            // Runs even when a reset throws, so the next lookup rebuilds every service, and
            // resetAsync afterwards finds nothing to reset.
            services.clear();
            providers.clear();
            serviceOverrides.clear();
            providerOverrides.clear();
            statefulServices.clear();
        }
    }

    /**
     * Subclasses may return false to make replaceService throw UnsupportedOperationException.
     */
    protected boolean canReplaceService(Class<?> clazz)
    {
        return true;
    }

    protected boolean canReplaceProviders(Class<?> clazz)
    {
        return clazz != PlugInStateProvider.class;
    }

    /**
     * A null return is cached as NO_IMPLEMENTATION.
     */
    @Nullable
    protected abstract <T> T getServiceImpl(@NotNull Class<T> clazz);
    @NotNull
    protected abstract <T> ImmutableList<T> getProvidersImpl(@NotNull Class<T> clazz);
}
