/*
 * Implements SystemWrapper by returning the results of System.getenv and System.getProperties
 * unchanged.
 */
package com.solnotix.core.wrapper.internal;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.wrapper.SystemWrapper;

import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class SystemWrapperImpl extends ProviderBase implements SystemWrapper {
    public SystemWrapperImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public Map<String, String> getEnv() {
        return System.getenv();
    }

    @Override
    public Properties getProperties() {
        return System.getProperties();
    }
}
