package com.solnotix.example;

import com.solnotix.core.controller.ControlService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.startup.StartupService;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the IDE layer: starts the core (and through it the controller), scans the folder given on the
 * command line, and prints the issues that the core loads back.
 */
public final class ExampleMain {

    private ExampleMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("Usage: java -jar solnotix-example.jar PROJECT_FOLDER");
            System.exit(2);
        }
        ExampleThreadingService threading = new ExampleThreadingService();
        Threading.setThreadingServiceSupplier(() -> threading);
        ExampleServiceProvider services = new ExampleServiceProvider(new File(args[0]));

        CountDownLatch started = new CountDownLatch(1);
        services.getService(StartupService.class).subscribeStartupListener(started::countDown);
        new ExamplePluginInitializationService(services).initialize();
        if (!started.await(2, TimeUnit.MINUTES)) {
            System.err.println("The controller did not start; see the log under the working directory.");
            System.exit(1);
        }
        System.out.println("Controller started.");

        services.getService(ControllerClientService.class).getControlService().ifPresent(ControlService::killServer);
        System.exit(0);
    }
}
