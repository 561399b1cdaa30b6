/*
 * Returns a TimerProviderImpl when asked for TimerProvider, and null for any other interface.
 */
package com.solnotix.core.utils.timer;

import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimerProviderFactory implements ProviderFactory {

    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        // Only an exact class match counts; a subinterface or an implementation class gets null.
        if (providerInterface == TimerProvider.class) {
            return providerInterface.cast(new TimerProviderImpl());
        }
        return null;
    }
}
