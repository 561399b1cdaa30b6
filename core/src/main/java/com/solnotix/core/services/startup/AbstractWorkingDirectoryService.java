/*
 * Base class for working-directory services that provides the user prompt and leaves migration to
 * subclasses. On each call it looks up ProductsCoordinator through the service provider, brings
 * the products tab to the front, then shows the working-directory message with the retry callback.
 */
package com.solnotix.core.services.startup;

import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractWorkingDirectoryService extends ProviderBase implements WorkingDirectoryService {
    /**
     * The logger instance scoped to this class.
     */
    private static final CSLogger logger = Logger.getLogger(AbstractWorkingDirectoryService.class);

    protected AbstractWorkingDirectoryService(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public boolean promptForNewWorkingDirectory(String workingDirectory, String errorMessage,
            Runnable attemptControllerStartupAgain) {
        try {
            logger.warn(
                    "Cannot use the current working directory location. Prompting user to select a different location.");

            // Looked up on every call, so a failed lookup also reaches the catch below and yields
            // false.
            ProductsCoordinator productsCoordinator = getServiceProvider().getService(ProductsCoordinator.class);

            productsCoordinator.forceShowProductsTab();
            productsCoordinator.showCustomWorkingDirectoryMessage(workingDirectory, errorMessage,
                    attemptControllerStartupAgain);

            // True only means the prompt was shown; the retry callback runs later, once the user
            // picks a directory.
            return true;
        } catch (Exception ex) {
            // Any exception is logged and turned into false rather than rethrown.
            logger.error("Exception encountered while user was selecting a new working directory.", ex);
        }

        return false;
    }
}
