/*
 * Pairs FileWrapper with FileWrapperImpl. getInterfaceType reports the interface class, and
 * createProvider builds a new implementation on every call, passing the ServiceProvider through.
 */
package com.solnotix.core.wrapper.factory;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;
import com.solnotix.core.wrapper.FileWrapper;
import com.solnotix.core.wrapper.internal.FileWrapperImpl;

public class FileWrapperFactory extends AbstractProviderFactory<FileWrapper, FileWrapperImpl> {

    @Override
    public FileWrapperImpl createProvider(ServiceProvider serviceProvider) {
        return new FileWrapperImpl(serviceProvider);
    }

    @Override
    public Class<FileWrapper> getInterfaceType() {
        return FileWrapper.class;
    }
}
