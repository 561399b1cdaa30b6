/*
 * Creates the certificate dialog state service when exactly that interface is requested; it takes
 * nothing from the service provider.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.CertificateDialogStateService;
import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CertificateDialogStateServiceFactory implements ProviderFactory {

    @Override
    @Nullable
    public <T> T create(@NotNull Class<T> providerInterface, @NotNull ServiceProvider serviceProvider) {
        if (providerInterface == CertificateDialogStateService.class) {
            return providerInterface.cast(new CertificateDialogStateServiceImpl());
        }
        // Any other requested interface yields null.
        return null;
    }
}
