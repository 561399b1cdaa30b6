/*
 * Connects SystemWrapper to SystemWrapperImpl. getInterfaceType names the interface class, and
 * createProvider returns a newly built SystemWrapperImpl holding the given ServiceProvider, one
 * per call.
 */
package com.solnotix.core.wrapper.factory;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;
import com.solnotix.core.wrapper.SystemWrapper;
import com.solnotix.core.wrapper.internal.SystemWrapperImpl;

public class SystemWrapperFactory extends AbstractProviderFactory<SystemWrapper, SystemWrapperImpl> {

    @Override
    public SystemWrapperImpl createProvider(ServiceProvider serviceProvider) {
        return new SystemWrapperImpl(serviceProvider);
    }

    @Override
    public Class<SystemWrapper> getInterfaceType() {
        return SystemWrapper.class;
    }
}
