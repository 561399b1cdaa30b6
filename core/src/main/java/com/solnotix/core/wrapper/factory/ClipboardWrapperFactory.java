/*
 * Binds the ClipboardWrapper interface to ClipboardWrapperImpl. getInterfaceType gives the
 * interface class, and createProvider builds a new implementation around the given
 * ServiceProvider.
 */
package com.solnotix.core.wrapper.factory;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;
import com.solnotix.core.wrapper.ClipboardWrapper;
import com.solnotix.core.wrapper.internal.ClipboardWrapperImpl;

public class ClipboardWrapperFactory extends AbstractProviderFactory<ClipboardWrapper, ClipboardWrapperImpl> {

    /**
     * Each call constructs a separate instance; nothing is cached here.
     */
    @Override
    public ClipboardWrapperImpl createProvider(ServiceProvider serviceProvider) {
        return new ClipboardWrapperImpl(serviceProvider);
    }

    @Override
    public Class<ClipboardWrapper> getInterfaceType() {
        return ClipboardWrapper.class;
    }
}
