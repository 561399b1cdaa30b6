package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Tier;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Trigger;
import com.solnotix.core.issues.views.DropdownOrButtonComponent;
import com.solnotix.core.issues.views.localView.LocalViewScanHeader;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.ScanService;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.configuration.ScanConfiguration;
import com.solnotix.core.scan.configuration.ScanConfigurationFormModel;
import com.solnotix.core.scan.service.ScanStateChangedEvent;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.services.view.SigmaErrorService;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.example.ExampleServiceProvider;
import com.solnotix.example.Recorder;
import com.solnotix.example.ScanViewState;
import com.solnotix.example.StartedCore;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What the scan and Local View job tests share: the core started with the caller's fakes they need, source
 * that trips the stand-in's rules, stored scan configurations, a manual scan awaited through the core's scan
 * state events, and the IDE's views that must answer something.
 */
final class ScanFixtures {
    /** Trips the hard-coded credentials and the SQL concatenation rules. */
    static final String DB_JAVA = "class Db {\n  String password = \"hunter2\";\n"
        + "  String query(String id) { return \"SELECT * FROM users WHERE id=\" + id; }\n}\n";

    private ScanFixtures() {
    }

    /**
     * The core started with the view state these tests need, a status view that is not shown yet, an editor
     * whose project is open and no Sigma error (both Booleans, which the example's console form leaves null).
     */
    static StartedCore start(Consumer<ExampleServiceProvider> beforeStart) throws Exception {
        return StartedCore.start(services -> {
            services.replaceService(IssuesViewStateService.class, ScanViewState.create());
            services.replaceService(StatusViewPresenterProvider.class, Recorder.of(StatusViewPresenterProvider.class).proxy);
            services.replaceService(EditorService.class, ServerFixtures.answering(EditorService.class, Recorder.of(EditorService.class),
                (method, args) -> method.getName().equals("isProjectOpen") ? true : null));
            services.replaceService(SigmaErrorService.class, ServerFixtures.answering(SigmaErrorService.class,
                Recorder.of(SigmaErrorService.class), (method, args) -> method.getName().equals("getSigmaError") ? false : null));
            beforeStart.accept(services);
        });
    }

    /** Built on the UI thread, as the IDE builds its views' presenters. */
    static <T> T onUiThread(Supplier<T> build) throws Exception {
        return Threading.getThreadingService().getMainThreadExecutorService().submit(build::get).get();
    }

    static Path write(StartedCore core, String name, String text) throws Exception {
        return Files.writeString(core.project.resolve(name), text);
    }

    /**
     * The stored scan configuration of this name, first made of the given scan type as the scan
     * configurations dialog makes one.
     */
    static String config(StartedCore core, String name, ScanType type) throws Exception {
        ScanConfigurationService configs = core.get(ScanConfigurationService.class);
        if (configs.getScanConfigForId(name).get().hasError()) {
            ScanConfigType scanType = configs.getScanTypesAsync().get().value().stream().filter(t -> t.type() == type)
                .findFirst().orElseThrow();
            CompletableFuture<Result<ScanConfigurationFormModel>> form = new CompletableFuture<>();
            configs.createNewScanConfiguration(scanType, form::complete);
            ScanConfiguration config = form.get(1, TimeUnit.MINUTES).value().getModifiedScanConfig();
            config.setName(name);
            CompletableFuture<String> stored = new CompletableFuture<>();
            configs.updateStoredConfigurations(List.of(config), List.of(), stored::complete);
            assertEquals("", stored.get(1, TimeUnit.MINUTES));
        }
        return name;
    }

    /**
     * Calls {@code start} and answers the end of the manual scan of {@code type}, as the core raises it.
     */
    static ScanStateChangedEvent awaitScan(StartedCore core, ScanType type, Callable<?> start) throws Exception {
        CompletableFuture<ScanStateChangedEvent> end = new CompletableFuture<>();
        Consumer<ScanStateChangedEvent> listener = event -> {
            if (event.scanType() == type && event.scanMode() == ScanModeV2.MANUAL && event.scanState() == ScanState.COMPLETE) {
                end.complete(event);
            }
        };
        ScanStateService states = core.get(ScanStateService.class);
        states.subscribe(listener);
        try {
            start.call();
            return end.get(1, TimeUnit.MINUTES);
        } finally {
            states.unsubscribe(listener);
        }
    }

    /**
     * A scan of the configuration as the Local View requests it, of the given files (none: the project).
     */
    static ScanStateChangedEvent scan(StartedCore core, String config, ScanType type, LicensedToolsConfig.Type tool,
                                      Resource... files) throws Exception {
        return awaitScan(core, type, () -> core.get(ScanService.class)
            .requestScanForConfigAsync(config, ImmutableSet.copyOf(files), Tier.Full, Trigger.UserRequested, tool).get());
    }

    /** A file of the IDE's project, as its resource wrapper gives it. */
    static Resource resource(Path file) {
        return ServerFixtures.answering(Resource.class, Recorder.of(Resource.class),
            (method, args) -> method.getName().equals("getAbsolutePath") ? file.toString() : null);
    }

    /** The Local View's scan header, with its scan configuration dropdown. */
    static LocalViewScanHeader scanHeader(Recorder<LocalViewScanHeader> header) {
        DropdownOrButtonComponent<?> dropdown = Recorder.of(DropdownOrButtonComponent.class).proxy;
        return ServerFixtures.answering(LocalViewScanHeader.class, header,
            (method, args) -> method.getName().equals("getScanConfigDropdownComponent") ? dropdown : null);
    }

    /** The legacy SAST tab's view, whose table is not empty. */
    static SASTIssuesView sastView(Recorder<SASTIssuesView> sast) {
        return ServerFixtures.answering(SASTIssuesView.class, sast,
            (method, args) -> method.getName().equals("isIssuesTableEmptyAsync") ? Futures.immediateFuture(false) : null);
    }

    static Object[] last(Recorder<?> recorder, String method) throws InterruptedException {
        ServerFixtures.until(() -> !recorder.calls(method).isEmpty());
        List<Object[]> calls = recorder.calls(method);
        return calls.get(calls.size() - 1);
    }
}
