/*
 * Holds the helpers that the scan and issue tests share. start and startScanned start a core with
 * services replaced before startup; startScanned also writes a sample project and scans it before
 * handing the core over, and closes the core if that fails. config makes a stored configuration
 * once per name. awaitScan and scan start a manual scan and wait for the core's COMPLETE scan
 * state event. localIssues, sastRows and localRows read the issues back the way the tables do, and
 * presenters that the core must find at startup are built and registered inside the caller's
 * beforeStart.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Tier;
import com.solnotix.controller.services.analysis.RefreshResultsRequest.Trigger;
import com.solnotix.core.issues.models.IssuesLoaderResult;
import com.solnotix.core.issues.presenters.localView.LocalViewFilterPresenter;
import com.solnotix.core.issues.presenters.localView.LocalViewPresenter;
import com.solnotix.core.issues.presenters.localView.LocalViewScanPresenter;
import com.solnotix.core.issues.services.LocalViewIssueLoader;
import com.solnotix.core.issues.views.DropdownOrButtonComponent;
import com.solnotix.core.issues.views.localView.LocalView;
import com.solnotix.core.issues.views.localView.LocalViewFilterHeader;
import com.solnotix.core.issues.views.localView.LocalViewScanHeader;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.converters.scan.ScanTypeToToolTypeConverter;
import com.solnotix.core.models.converters.tool.ToolTypeConverter;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.IssuesModel;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.ScanService;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.configuration.ScanConfiguration;
import com.solnotix.core.scan.configuration.ScanConfigurationFormModel;
import com.solnotix.core.scan.service.ScanStateChangedEvent;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.scan.view.SASTIssuesViewPresenter;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.services.view.SigmaErrorService;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.core.utils.observables.CancellationObservable;
import com.solnotix.example.ExampleServiceProvider;
import com.solnotix.example.Recorder;
import com.solnotix.example.ScanViewState;
import com.solnotix.example.StartedCore;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What the scan and issue job tests share: the core started with the caller's fakes they need, a project whose
 * files trip the stand-in's line rules and manifest reader, stored scan configurations, manual scans run as the
 * Local View runs them and awaited through the core's scan state events, their issues loaded back as the tables
 * load them, and the IDE's views and editor that must answer something.
 */
final class ScannedProject {

    /**
     * The project-relative path of the sample source that write creates; its parent directories
     * are made first.
     */
    static final String SOURCE = "src/main/java/demo/Dao.java";
    /** Trips the hard-coded credentials and the SQL concatenation rules. */
    static final String DB_JAVA = "class Db {\n  String password = \"hunter2\";\n"
        + "  String query(String id) { return \"SELECT * FROM users WHERE id=\" + id; }\n}\n";

    private ScannedProject() {
    }

    /**
     * The core started with the view state these tests need, a status view that is not shown yet, an editor
     * whose project is open and no Sigma error (both Booleans, which the example's console form leaves null).
     */
    static StartedCore start(Consumer<ExampleServiceProvider> beforeStart) throws Exception {
        // These replacements run before the caller's beforeStart, so the caller can replace any of
        // them again.
        return StartedCore.start(services -> {
            services.replaceService(IssuesViewStateService.class, ScanViewState.create(ScanMode.AUTO));
            services.replaceService(StatusViewPresenterProvider.class, Recorder.of(StatusViewPresenterProvider.class).proxy);
            services.replaceService(EditorService.class, editor(Recorder.of(EditorService.class)));
            services.replaceService(SigmaErrorService.class, Recorder.answering(SigmaErrorService.class,
                Recorder.of(SigmaErrorService.class), (method, args) -> method.getName().equals("getSigmaError") ? false : null));
            beforeStart.accept(services);
        });
    }

    /**
     * The core started with {@code editor} as the IDE's editor, the issue tabs' view state in manual mode and what
     * {@code beforeStart} adds (the IDE's tables), its project written and scanned with Sigma.
     */
    static StartedCore startScanned(Recorder<EditorService> editor, Consumer<ExampleServiceProvider> beforeStart) throws Exception {
        return startScanned(editor, ScanType.SIGMA, beforeStart);
    }

    /** The same, scanned with that scan type. */
    static StartedCore startScanned(Recorder<EditorService> editor, ScanType type, Consumer<ExampleServiceProvider> beforeStart) throws Exception {
        // Unlike start, only the editor and the manual-mode view state are replaced here.
        StartedCore core = StartedCore.start(services -> {
            services.replaceService(EditorService.class, editor(editor));
            services.replaceService(IssuesViewStateService.class, viewState());
            beforeStart.accept(services);
        });
        // If writing or scanning fails, the core is closed before the error is rethrown, since the
        // caller never gets the core to close it.
        try {
            write(core.project);
            scan(core, type);
            return core;
        } catch (Throwable e) {
            core.close();
            throw e;
        }
    }

    /** Dao.java: credentials (line 3), SQL concatenation (5), command execution (7), weak hash (8); pom.xml: commons-io 2.4. */
    static void write(Path project) throws Exception {
        // Creates the package directories first; Files.writeString does not create parent
        // directories and would fail without them.
        Files.createDirectories(project.resolve(SOURCE).getParent());
        Files.writeString(project.resolve(SOURCE), String.join("\n",
            "package demo;",
            "class Dao {",
            "  String password = \"hunter2\";",
            "  Object find(java.sql.Statement s, String id) throws Exception {",
            "    return s.executeQuery(\"SELECT * FROM users WHERE id = \" + id);",
            "  }",
            "  void run(String cmd) throws Exception { Runtime.getRuntime().exec(cmd); }",
            "  byte[] hash(byte[] b) throws Exception { return java.security.MessageDigest.getInstance(\"MD5\").digest(b); }",
            "}", ""));
        // A pom.xml with one dependency gives the dependency scans a manifest to read.
        Files.writeString(project.resolve("pom.xml"), String.join("\n",
            "<project>", "  <dependencies>", "    <dependency>", "      <groupId>commons-io</groupId>",
            "      <artifactId>commons-io</artifactId>", "      <version>2.4</version>", "    </dependency>",
            "  </dependencies>", "</project>", ""));
    }

    /**
     * Writes one file at the project root, replacing any earlier content, and answers its path.
     */
    static Path write(StartedCore core, String name, String text) throws Exception {
        return Files.writeString(core.project.resolve(name), text);
    }

    /** An editor with the project open: every editor is opened and every marker call answered. */
    static EditorService editor(Recorder<EditorService> recorder) {
        // Answers true for isProjectOpen and openTextEditor, an already completed future of true
        // for openTextEditorAsync, and null for everything else, which the recorder still records.
        return Recorder.answering(EditorService.class, recorder, (method, args) -> switch (method.getName()) {
            case "isProjectOpen", "openTextEditor" -> true;
            case "openTextEditorAsync" -> Futures.immediateFuture(true);
            default -> null;
        });
    }

    /**
     * The caller's per-project view state, kept in memory, with the issue tabs in manual mode: the tabs show the
     * manual scans that the tests run.
     */
    static IssuesViewStateService viewState() {
        return ScanViewState.create(ScanMode.MANUAL);
    }

    /** Built on the UI thread, as the IDE builds its views' presenters. */
    static <T> T onUiThread(Supplier<T> build) throws Exception {
        // Submits to the main-thread executor and blocks until the build finishes, so the caller
        // gets the built object or an ExecutionException wrapping what it threw.
        return Threading.getThreadingService().getMainThreadExecutorService().submit(build::get).get();
    }

    /**
     * The stored scan configuration of this name, first made of the given scan type as the scan
     * configurations dialog makes one.
     */
    static String config(StartedCore core, String name, ScanType type) throws Exception {
        ScanConfigurationService configs = core.get(ScanConfigurationService.class);
        // A lookup that answers an error means no configuration of that name is stored yet;
        // otherwise the stored one is reused as it is, whatever its type, so repeated calls make
        // it only once.
        if (configs.getScanConfigForId(name).get().hasError()) {
            ScanConfigType scanType = configs.getScanTypesAsync().get().value().stream().filter(t -> t.type() == type)
                .findFirst().orElseThrow();
            CompletableFuture<Result<ScanConfigurationFormModel>> form = new CompletableFuture<>();
            // The form model arrives through a callback; the future turns it into a blocking wait
            // of at most one minute.
            configs.createNewScanConfiguration(scanType, form::complete);
            ScanConfiguration config = form.get(1, TimeUnit.MINUTES).value().getModifiedScanConfig();
            // The name set here is what getScanConfigForId and the scan requests use as the id,
            // which is why the method can answer the name.
            config.setName(name);
            CompletableFuture<String> stored = new CompletableFuture<>();
            // Stores the one new configuration and removes none; the callback's text must then
            // equal the empty string.
            configs.updateStoredConfigurations(List.of(config), List.of(), stored::complete);
            assertEquals("", stored.get(1, TimeUnit.MINUTES));
        }
        return name;
    }

    /**
     * Calls {@code start} and answers the end of the manual scan of {@code type}, as the core raises it.
     */
    static ScanStateChangedEvent awaitScan(StartedCore core, ScanType type, Callable<?> start) throws Exception {
        // Only the first matching event completes the future: same scan type, manual mode and
        // state COMPLETE; events of other scans are ignored.
        CompletableFuture<ScanStateChangedEvent> end = new CompletableFuture<>();
        Consumer<ScanStateChangedEvent> listener = event -> {
            if (event.scanType() == type && event.scanMode() == ScanModeV2.MANUAL && event.scanState() == ScanState.COMPLETE) {
                end.complete(event);
            }
        };
        ScanStateService states = core.get(ScanStateService.class);
        // Subscribed before start runs, so a scan that completes quickly cannot finish before the
        // listener is in place.
        states.subscribe(listener);
        try {
            start.call();
            return end.get(1, TimeUnit.MINUTES);
        } finally {
            // Unsubscribed even when start throws or the one-minute wait times out, so the
            // listener never stays on the core's scan state service.
            states.unsubscribe(listener);
        }
    }

    /**
     * A scan of the configuration as the Local View requests it, of the given files (none: the project).
     */
    static ScanStateChangedEvent scan(StartedCore core, String config, ScanType type, LicensedToolsConfig.Type tool,
                                      Resource... files) throws Exception {
        // Waits up to a minute for the request itself, then up to a minute more for the completion
        // event.
        return awaitScan(core, type, () -> core.get(ScanService.class)
            .requestScanForConfigAsync(config, ImmutableSet.copyOf(files), Tier.Full, Trigger.UserRequested, tool).get(1, TimeUnit.MINUTES));
    }

    /** Runs a full manual scan of the project with the tests' scan configuration of that type, which succeeds. */
    static void scan(StartedCore core, ScanType scanType) throws Exception {
        // The configuration is named after the scan type (SIGMA gives Jobs SIGMA), and the tool is
        // found by converting the scan type to a tool type and back to a licensed tool type.
        assertEquals(ScanResult.SUCCEEDED, scan(core, config(core, "Jobs " + scanType.name(), scanType), scanType,
            new ToolTypeConverter().convertBack(new ScanTypeToToolTypeConverter().convert(scanType))).scanResult());
    }

    /**
     * The issues of the latest manual scan of that type, page after page, as the Local View's loader loads them (for
     * Polaris, the only type that the stand-in diffs, those of the view state's diff type).
     */
    static List<RemoteIssue> localIssues(StartedCore core, ScanType scanType) throws Exception {
        // A fresh loader is reset before paging so it starts from the first page.
        LocalViewIssueLoader loader = new LocalViewIssueLoader(core.services);
        loader.prepareReset();
        while (loader.hasNextPage()) {
            CompletableFuture<IssuesLoaderResult> page = new CompletableFuture<>();
            // The diff flag is true only for POLARIS; each page must arrive within a minute
            // without error before the next is requested.
            loader.loadNextPage(scanType, scanType == ScanType.POLARIS, ScanModeV2.MANUAL, page::complete, new CancellationObservable());
            assertEquals(false, page.get(1, TimeUnit.MINUTES).isError());
        }
        // Answers a new list of everything loaded across the pages.
        return new ArrayList<>(loader.getAllLoadedIssues());
    }

    /** A file of the IDE's project, as its resource wrapper gives it. */
    static Resource resource(Path file) {
        // Only getAbsolutePath is answered, with the path exactly as given (it is not made
        // absolute here); other calls answer null.
        return Recorder.answering(Resource.class, Recorder.of(Resource.class),
            (method, args) -> method.getName().equals("getAbsolutePath") ? file.toString() : null);
    }

    /** The Local View's scan header, with its scan configuration dropdown. */
    static LocalViewScanHeader scanHeader(Recorder<LocalViewScanHeader> header) {
        // The dropdown proxy is made once, so every getScanConfigDropdownComponent call answers
        // the same component.
        DropdownOrButtonComponent<?> dropdown = Recorder.of(DropdownOrButtonComponent.class).proxy;
        return Recorder.answering(LocalViewScanHeader.class, header,
            (method, args) -> method.getName().equals("getScanConfigDropdownComponent") ? dropdown : null);
    }

    /** The legacy SAST tab's view, whose table is not empty. */
    static SASTIssuesView sastView(Recorder<SASTIssuesView> sast) {
        // Reporting a non-empty table through an already completed future lets callers read the
        // answer without waiting.
        return Recorder.answering(SASTIssuesView.class, sast,
            (method, args) -> method.getName().equals("isIssuesTableEmptyAsync") ? Futures.immediateFuture(false) : null);
    }

    /**
     * The Code Analysis table as the IDE registers it. Made before start (as the presenters below), so that the
     * startup runs its initialize once the constructor is done.
     */
    static SASTIssuesViewPresenter sastTable(ServiceProvider services, Recorder<SASTIssuesView> table) {
        // Registering with IssuesPresenterProvider is what lets the core find this table when
        // startup initializes it.
        SASTIssuesViewPresenter presenter = new SASTIssuesViewPresenter(services, sastView(table));
        services.getService(IssuesPresenterProvider.class).setSastIssuesViewPresenter(presenter);
        return presenter;
    }

    /** The issues that the core reloads into the Code Analysis table after a scan, in table order, once there are {@code count}. */
    @SuppressWarnings("unchecked")
    static List<SASTIssue> sastRows(Recorder<SASTIssuesView> table, int count) throws Exception {
        // The view is given the model once; polling that same model's issues waits until the
        // reload has produced count rows.
        IssuesModel<SASTIssue> model = (IssuesModel<SASTIssue>) table.awaitCall("setModel")[0];
        Recorder.until(() -> model.getIssues().size() == count);
        return model.getIssues();
    }

    /**
     * The Local View as the IDE builds it (its scan header and filter header presenters on recording views),
     * registered for the Local View tab.
     */
    static LocalViewPresenter localView(ServiceProvider services, LocalView view) {
        // The scan and filter header views are recording proxies that no caller reads; only the
        // main view is the caller's.
        LocalViewPresenter presenter = new LocalViewPresenter(services, view, new LocalViewIssueLoader(services),
            new LocalViewScanPresenter(services, scanHeader(Recorder.of(LocalViewScanHeader.class))),
            new LocalViewFilterPresenter(services, Recorder.of(LocalViewFilterHeader.class).proxy));
        services.getService(IssuesPresenterProvider.class).setLocalViewPresenter(presenter);
        return presenter;
    }

    /** Pages the Local View's table in as the IDE's table does, until its issues are {@code done}; answers them. */
    @SuppressWarnings("unchecked")
    static List<RemoteIssue> localRows(Recorder<LocalView> view, Predicate<List<RemoteIssue>> done) throws Exception {
        IssuesModel<RemoteIssue> model = (IssuesModel<RemoteIssue>) view.awaitCall("setModel")[0];
        // The view's registered next-page action runs on every poll, so each check first requests
        // one more page and then tests done against the model's issues.
        Runnable nextPage = (Runnable) view.awaitCall("setOnNextPageNeededAction")[0];
        Recorder.until(() -> {
            nextPage.run();
            return done.test(model.getIssues());
        });
        return model.getIssues();
    }
}
