/*
 * Registers ScanServiceImpl as the implementation created for the ScanService interface.
 */
package com.solnotix.core.scan;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;

/**
 * The base class is parameterised by interface and implementation. This subclass only supplies the
 * constructor call and the interface type.
 */
public class ScanServiceFactory extends AbstractProviderFactory<ScanService, ScanServiceImpl> {
    @Override
    protected ScanServiceImpl createProvider(ServiceProvider serviceProvider) {
        return new ScanServiceImpl(serviceProvider);
    }

    @Override
    protected Class<ScanService> getInterfaceType() {
        return ScanService.class;
    }
}
