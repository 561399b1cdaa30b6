/*
 * Runs the startup sequence. It validates the working directory, starts the controller, resolves
 * eagerly needed services and then raises the startup-finished event. On any failure it asks
 * WorkingDirectoryService for a new directory and passes attemptControllerStartup itself as the
 * retry callback. The sequence therefore repeats until the controller starts or the prompt stops
 * calling back. Subclasses supply initialize and use the protected helpers.
 */
package com.solnotix.core.services;

import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.services.startup.WorkingDirectoryService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.solnotix.core.utils.validators.WorkingDirectoryPathValidator;
import com.solnotix.core.utils.validators.WorkingDirectoryValidationInfo;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * The startup flow for Code Sight.
 */
public abstract class AbstractPluginInitializationService extends ProviderBase implements PluginInitializationService {
    protected final static CSLogger logger = Logger.getLogger(AbstractPluginInitializationService.class);

    protected AbstractPluginInitializationService(@NotNull final ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /**
     * Each attempt, including each retry, reads the directory again from EnvironmentUtils, so a
     * directory chosen in the prompt takes effect only if it becomes the environment's working
     * directory.
     */
    protected void attemptControllerStartup() {
        Fluent.beginOnBackgroundThread().thenAsync(unused -> {
            final String currentWorkingDirectory = EnvironmentUtils.getWorkingDirectory();

            // check if the current working directory is valid
            final WorkingDirectoryPathValidator validator = getServiceProvider().getService(WorkingDirectoryPathValidator.class);
            final WorkingDirectoryValidationInfo validationInfo = validator.isValidPath(currentWorkingDirectory);

            // Both defaults are overwritten on the failure paths: an invalid directory takes the
            // validator's notification text, and a failed start takes the controller startup error
            // message.
            boolean controllerStarted = false;
            String reason = null;

            // The controller start is attempted only for a valid directory; an invalid one goes
            // straight to the prompt without trying to start.
            if (validationInfo.getIsValid()) {
                final ControllerClientService controllerClientService = getServiceProvider().getService(ControllerClientService.class);

                // start the controller
                controllerStarted = controllerClientService.start();
                if (!controllerStarted) {
                    reason = Messages.getMessage("WorkingDirectoryControllerStartupErrorText");
                }
            } else {
                reason = validationInfo.getNotificationText();
            }

            if (controllerStarted) {
                // make sure the services are wired in and running
                resolveServices();

                // fire notification to start all services
                StartupService startupService = getServiceProvider().getService(StartupService.class);
                startupService.raiseStartupFinished();

                logger.info("Code Sight startup complete");
            } else {
                // ask for a new working directory and retry the startup afterwards
                final WorkingDirectoryService workingDirectoryService = getServiceProvider().getService(WorkingDirectoryService.class);
                // The failing directory and its reason are shown in the prompt; the method
                // reference makes the next attempt start a fresh Fluent chain.
                workingDirectoryService.promptForNewWorkingDirectory(currentWorkingDirectory, reason, this::attemptControllerStartup);
            }
            return Futures.immediateVoidFuture();
        });
    }

    /**
     * These getService calls are made only to create the services; their return values are
     * ignored.
     */
    protected void resolveServices() {
        // wire in any services that are not created lazily
        getServiceProvider().getService(AnalysisContextObservationService.class);
        getServiceProvider().getService(ViewService.class); // restores cached toolwindowtab
        getServiceProvider().getService(TelemetryService.class);
    }
}
