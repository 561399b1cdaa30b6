/*
 * Drives the core the way an IDE plugin would, as a command-line program that takes one project
 * folder. It installs the threading service before building the service provider, and subscribes
 * to startup before initialize so the start signal isn't missed. It then waits for the controller
 * and the entitlement check, picks or creates a scan configuration, and runs a manual scan,
 * waiting for its COMPLETE event. Finally it pages the issues through the Local View loader and
 * prints them. Every wait has a time limit, and every exit goes through System.exit after the
 * controller is killed where it has started.
 */
package com.solnotix.example;

import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Tier;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Trigger;
import com.solnotix.core.controller.ControlService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.issues.models.IssuesLoaderResult;
import com.solnotix.core.issues.services.LocalViewIssueLoader;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.converters.scan.ScanTypeConverter;
import com.solnotix.core.models.converters.scan.ScanTypeToToolTypeConverter;
import com.solnotix.core.models.converters.tool.ToolTypeConverter;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.scan.ScanService;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.configuration.ScanConfiguration;
import com.solnotix.core.scan.configuration.ScanConfigurationFormModel;
import com.solnotix.core.scan.service.ScanStateChangedEvent;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.NoResultsMessageUtils;
import com.solnotix.core.utils.observables.CancellationObservable;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the IDE layer: starts the core (and through it the controller), waits for the core's entitlement
 * check and, when the licence allows scanning, scans the folder given on the command line and prints the
 * issues that the core loads back.
 */
public final class ExampleMain {

    private ExampleMain() {
    }

    public static void main(String[] args) throws Exception {
        // A missing argument, extra arguments or a path that isn't a folder print the usage and
        // exit with code 2.
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("Usage: java -jar solnotix-example.jar PROJECT_FOLDER");
            System.exit(2);
        }
        ExampleThreadingService threading = new ExampleThreadingService();
        // Set before the service provider is built, so every service that asks Threading for its
        // threading service gets this one.
        Threading.setThreadingServiceSupplier(() -> threading);
        ExampleServiceProvider services = new ExampleServiceProvider(new File(args[0]));

        CountDownLatch started = new CountDownLatch(1);
        // The listener is registered before initialize, so the latch can't miss a start signal
        // that arrives quickly.
        services.getService(StartupService.class).subscribeStartupListener(started::countDown);
        // Looked up before startup, as the Local View does, so that its first check runs on startup.
        EntitlementService entitlementService = services.getService(EntitlementService.class);
        new ExamplePluginInitializationService(services).initialize();
        // After two minutes without a start signal the program exits with code 1.
        if (!started.await(2, TimeUnit.MINUTES)) {
            System.err.println("The controller did not start; see the log under the working directory.");
            System.exit(1);
        }
        System.out.println("Controller started.");
        // Without scan entitlement the message is printed and stop ends the process with code 0,
        // so the scan steps below never run.
        if (!awaitEntitlement(entitlementService).isLocalViewEntitledToScan()) {
            System.out.println(Messages.getMessage("WarningMessageComponentEntitlementNoEntitlements"));
            stop(services);
        }

        ScanConfigurationService configurations = services.getService(ScanConfigurationService.class);
        String configName = scanConfigurationName(configurations);
        // Blocks until the stored configuration for this name is fetched.
        ScanConfig scanConfig = configurations.getScanConfigForId(configName).get().value();
        ScanType scanType = new ScanTypeConverter().convert(scanConfig.getScanType().getType());
        System.out.println("Scanning " + args[0] + " with the scan configuration '" + configName + "'...");
        ScanStateChangedEvent end = scan(services, configName, scanType);
        System.out.println("Scan " + end.scanResult() + (end.message().isEmpty() ? "" : ": " + end.message()));

        // The diffing flag comes from the configuration's scan type, so the loader asks for diffed
        // results only when that type supports them.
        Collection<RemoteIssue> issues = loadIssues(services, scanType, scanConfig.getScanType().getSupportsDiffing());
        for (RemoteIssue issue : issues) {
            System.out.println(issue.getIssueFilePathWithLineNo() + "  " + issue.getTypeDisplayText());
        }
        // With no issues, prints the title of the manual-scan "no results" message in place of a
        // list.
        if (issues.isEmpty()) {
            System.out.println(NoResultsMessageUtils.determineMessage(ScanModeV2.MANUAL, false, false, false, "", false,
                IssueDiffType.ALL).title());
        }

        stop(services);
    }

    private static void stop(ExampleServiceProvider services) {
        // Kills the controller only when a control service is present, then exits with code 0 in
        // either case.
        services.getService(ControllerClientService.class).getControlService().ifPresent(ControlService::killServer);
        System.exit(0);
    }

    /**
     * The entitlement that the core's first check cached, as the Local View's scan button reads it.
     */
    private static Entitlement awaitEntitlement(EntitlementService entitlementService) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        while (!entitlementService.isStartupComplete()) {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("The entitlement check did not complete.");
            }
            Thread.sleep(100);
        }
        return entitlementService.getCachedProductEntitlement();
    }

    /**
     * The first scan configuration the controller holds; on a first run, a new one of the first scan type
     * it offers, stored as the scan configurations dialog stores it.
     */
    private static String scanConfigurationName(ScanConfigurationService configurations) throws Exception {
        // Blocks on the stored list; a null or empty list leads to creating a configuration.
        List<ScanConfiguration> stored = configurations.getScanConfigurationsAsync().get().value();
        if (stored != null && !stored.isEmpty()) {
            return stored.get(0).getName();
        }
        ScanConfigType scanType = configurations.getScanTypesAsync().get().value().get(0);
        CompletableFuture<Result<ScanConfigurationFormModel>> form = new CompletableFuture<>();
        // The callback completes the future with the form model, and the code below waits at most
        // one minute for it.
        configurations.createNewScanConfiguration(scanType, form::complete);
        ScanConfiguration config = form.get(1, TimeUnit.MINUTES).value().getModifiedScanConfig();
        // Names it after the scan type's constant, e.g. "Example " plus ScanConfigType.name().
        config.setName("Example " + scanType.name());
        // Stores the new configuration with nothing to remove; errors are printed to standard
        // error.
        configurations.updateStoredConfigurations(List.of(config), List.of(), System.err::println);
        return config.getName();
    }

    /**
     * Requests the scan as the Local View does, and waits for its end through the core's scan state events.
     */
    private static ScanStateChangedEvent scan(ExampleServiceProvider services, String configName, ScanType scanType)
        throws Exception {
        // Subscribing before the request means a scan that completes quickly can't finish before
        // the listener exists.
        CompletableFuture<ScanStateChangedEvent> end = new CompletableFuture<>();
        services.getService(ScanStateService.class).subscribe(event -> {
            // Only a COMPLETE event of this scan type in manual mode ends the wait; other scans
            // and states are ignored.
            if (event.scanType() == scanType && event.scanMode() == ScanModeV2.MANUAL && event.scanState() == ScanState.COMPLETE) {
                end.complete(event);
            }
        });
        // The scan type is converted to a tool type and back to the form the request takes; get()
        // waits only for the request, while end waits for the scan.
        services.getService(ScanService.class).requestScanForConfigAsync(configName, ImmutableSet.of(), Tier.Full,
            Trigger.UserRequested, new ToolTypeConverter().convertBack(new ScanTypeToToolTypeConverter().convert(scanType))).get();
        // Waits at most five minutes for the scan to complete.
        return end.get(5, TimeUnit.MINUTES);
    }

    private static Collection<RemoteIssue> loadIssues(ExampleServiceProvider services, ScanType scanType,
                                                      boolean supportsDiffing) throws Exception {
        LocalViewIssueLoader loader = new LocalViewIssueLoader(services);
        // Resets the loader before the first page, so hasNextPage starts from the beginning.
        loader.prepareReset();
        while (loader.hasNextPage()) {
            CompletableFuture<IssuesLoaderResult> page = new CompletableFuture<>();
            loader.loadNextPage(scanType, supportsDiffing, ScanModeV2.MANUAL, page::complete, new CancellationObservable());
            IssuesLoaderResult result = page.get(1, TimeUnit.MINUTES);
            // An error, cancelled or out-of-date page stops the loading instead of returning a
            // partial list.
            if (result.isError() || result.isCancelled() || result.isOutOfDate()) {
                throw new IllegalStateException("Loading the issues failed: " + result.getError());
            }
        }
        // Returns every issue loaded across all the pages.
        return loader.getAllLoadedIssues();
    }
}
