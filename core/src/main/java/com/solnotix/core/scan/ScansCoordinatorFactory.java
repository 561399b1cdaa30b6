/*
 * Creates a ScansCoordinatorImpl, handing it the service provider, when asked for
 * ScansCoordinator, and returns null for any other interface.
 */
package com.solnotix.core.scan;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory for {@link ScansCoordinator} instances.
 */
public class ScansCoordinatorFactory implements ProviderFactory {

  @Override
  @Nullable
  public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
    // The identity comparison matches only ScansCoordinator itself, not its subtypes.
    if (providerInterface == ScansCoordinator.class) {
      return providerInterface.cast(new ScansCoordinatorImpl(serviceProvider));
    }
    return null;
  }
}
