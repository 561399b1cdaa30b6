/*
 * Looks up services and providers by class: getService returns one non-null instance, and
 * getProviders returns a non-null immutable list.
 */
package com.solnotix.core.services;

import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.NotNull;

public interface ServiceProvider {
    @NotNull
    <T> T getService(@NotNull Class<T> serviceClass);

    @NotNull
    <T> ImmutableList<T> getProviders(@NotNull Class<T> providerClass);
}
