/*
 * Starts the core for a test and holds its registry and project folder. start installs the shared
 * threading service, builds the registry on a fresh temporary folder, and lets the test change it.
 * It then runs the initialization service and blocks until the startup listener it subscribed
 * fires. close stops the controller server through the control service, when there is one.
 */
package com.solnotix.example;

import com.solnotix.core.controller.ControlService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.startup.StartupService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The core started as the example starts it: the caller's registry, the core's startup flow, and the
 * stand-in controller that the core extracts and runs, on a project folder of the test's own. The
 * tests' HOME is target/home (pom), so the core's settings and working directory stay there.
 */
public final class StartedCore implements AutoCloseable {

    /**
     * Static, so every core started in one JVM shares the same main-ui thread and background pool.
     */
    private static final ExampleThreadingService THREADING = new ExampleThreadingService();

    public final ExampleServiceProvider services;
    public final Path project;

    private StartedCore(ExampleServiceProvider services, Path project) {
        this.services = services;
        this.project = project;
    }

    /**
     * Starts the core on a new empty project folder; {@code beforeStart} may replace caller-side services
     * (views, dialogs…) with the test's own before anything looks them up.
     */
    public static StartedCore start(Consumer<ExampleServiceProvider> beforeStart) throws Exception {
        // Installed before the registry exists, so the core's code finds this service from the
        // very first lookup.
        Threading.setThreadingServiceSupplier(() -> THREADING);
        Path project = Files.createTempDirectory("project");
        ExampleServiceProvider services = new ExampleServiceProvider(project.toFile());
        // Runs before initialize, so the test's changes are in place before startup looks anything
        // up.
        beforeStart.accept(services);
        CountDownLatch started = new CountDownLatch(1);
        new ExamplePluginInitializationService(services) {
            // Subscribed last, so the latch opens once every startup listener has run.
            @Override
            protected void resolveServices() {
                super.resolveServices();
                services.getService(StartupService.class).subscribeStartupListener(started::countDown);
            }
        }.initialize();
        // After a minute without the listener firing, this throws, and the core started so far is
        // neither closed nor returned.
        if (!started.await(1, TimeUnit.MINUTES)) {
            throw new IllegalStateException("The core did not start its controller");
        }
        return new StartedCore(services, project);
    }

    public <T> T get(Class<T> service) {
        return services.getService(service);
    }

    /**
     * Only the controller server is stopped; the temporary project folder stays on disk.
     */
    @Override
    public void close() {
        get(ControllerClientService.class).getControlService().ifPresent(ControlService::killServer);
    }
}
