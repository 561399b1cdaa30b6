/*
 * Pairs FilesWrapper with FilesWrapperImpl. createProvider hands the ServiceProvider to a fresh
 * implementation each call, and getInterfaceType returns the FilesWrapper class it is registered
 * under.
 */
package com.solnotix.core.wrapper.factory;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;
import com.solnotix.core.wrapper.FilesWrapper;
import com.solnotix.core.wrapper.internal.FilesWrapperImpl;

public class FilesWrapperFactory extends AbstractProviderFactory<FilesWrapper, FilesWrapperImpl> {

    @Override
    public FilesWrapperImpl createProvider(ServiceProvider serviceProvider) {
        return new FilesWrapperImpl(serviceProvider);
    }

    @Override
    public Class<FilesWrapper> getInterfaceType() {
        return FilesWrapper.class;
    }
}
