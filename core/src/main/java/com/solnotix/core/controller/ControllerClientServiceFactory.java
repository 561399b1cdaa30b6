/*
 * Builds a ControllerClientServiceImpl bound to the given service provider when asked for
 * ControllerClientService, and returns null for any other interface so other factories can answer.
 */
package com.solnotix.core.controller;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControllerClientServiceFactory implements ProviderFactory {

  @Override
  public @Nullable <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
    if (providerInterface == ControllerClientService.class)
      return providerInterface.cast(
        new ControllerClientServiceImpl(serviceProvider));

    return null;
  }
}
