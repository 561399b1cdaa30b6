/*
 * Builds a ControllerExtractionServiceImpl for the given service provider when asked for
 * ControllerExtractionService, and returns null for any other requested interface.
 */
package com.solnotix.core.controller;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControllerExtractionServiceFactory implements ProviderFactory {

  @Override
  public @Nullable <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
    if (providerInterface == ControllerExtractionService.class)
      return providerInterface.cast(
        new ControllerExtractionServiceImpl(serviceProvider));

    return null;
  }
}
