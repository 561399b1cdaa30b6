/*
 * Registers EditorEventServiceImpl with the service framework. It reports EditorEventService as
 * the interface type and builds each implementation around the supplied ServiceProvider.
 */
package com.solnotix.core.editor.service;

import com.solnotix.core.editor.service.internal.EditorEventServiceImpl;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;

/**
 * Factory for creating instances of {@link EditorEventService}.
 */
public class EditorEventServiceFactory extends AbstractProviderFactory<EditorEventService, EditorEventServiceImpl> {

  /**
   * {@inheritDoc}
   */
  @Override
  protected EditorEventServiceImpl createProvider(final ServiceProvider serviceProvider) {
    // No instance is kept here, so every call returns a new implementation.
    return new EditorEventServiceImpl(serviceProvider);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Class<EditorEventService> getInterfaceType() {
    return EditorEventService.class;
  }
}
