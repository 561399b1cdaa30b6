package com.solnotix.core.services.providers;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;

import org.jetbrains.annotations.NotNull;

/**
 * An abstract class implementation of pluggable remediation svc.
 */
public abstract class AbstractRemediationProvider extends ProviderBase 
        implements RemediationProvider {

    /**
     * constructor.
     * 
     * @param serviceProvider the {@link ServiceProvider}
     */
    public AbstractRemediationProvider(@NotNull ServiceProvider serviceProvider) {
        // No state of its own; everything comes from ProviderBase.
        super(serviceProvider);
    }

}
