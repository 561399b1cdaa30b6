/*
 * Plugs ControllerPathServiceImpl into the service provider framework. It reports
 * ControllerPathService as the interface type and builds the implementation from a
 * ServiceProvider.
 */
package com.solnotix.core.controller.factory;

import com.solnotix.core.controller.ControllerPathService;
import com.solnotix.core.controller.internal.ControllerPathServiceImpl;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;

/**
 * Factory for creating an instance of {@link ControllerPathService}.
 */
public class ControllerPathServiceFactory extends AbstractProviderFactory<ControllerPathService, ControllerPathServiceImpl> {

  /**
   * The factory keeps no instance itself, and each call constructs a new implementation bound to
   * the given provider.
   */
  @Override
  public ControllerPathServiceImpl createProvider(final ServiceProvider serviceProvider) {
    return new ControllerPathServiceImpl(serviceProvider);
  }

  @Override
  public Class<ControllerPathService> getInterfaceType() {
    return ControllerPathService.class;
  }
}
