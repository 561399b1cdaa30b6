package com.solnotix.example.jobs;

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
import com.solnotix.core.models.converters.scan.ScanTypeConverter;
import com.solnotix.core.models.converters.scan.ScanTypeToToolTypeConverter;
import com.solnotix.core.models.converters.tool.ToolTypeConverter;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.scan.ScanService;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.configuration.ScanConfiguration;
import com.solnotix.core.scan.configuration.ScanConfigurationFormModel;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.models.view.IssuesModel;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.view.SASTIssuesViewPresenter;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.observables.CancellationObservable;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What the job tests of the issue jobs share: a project whose files trip the stand-in's line rules and manifest
 * reader, its manual scans run as the Local View runs them, its issues loaded back as the Local View loads them,
 * and an editor fake with an open project.
 */
final class ScannedProject {

    static final String SOURCE = "src/main/java/demo/Dao.java";

    private ScannedProject() {
    }

    /** Dao.java: credentials (line 3), SQL concatenation (5), command execution (7), weak hash (8); pom.xml: commons-io 2.4. */
    static void write(Path project) throws Exception {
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
        Files.writeString(project.resolve("pom.xml"), String.join("\n",
            "<project>", "  <dependencies>", "    <dependency>", "      <groupId>commons-io</groupId>",
            "      <artifactId>commons-io</artifactId>", "      <version>2.4</version>", "    </dependency>",
            "  </dependencies>", "</project>", ""));
    }

    /** An editor with the project open: every editor is opened and every marker call answered. */
    static EditorService editor(Recorder<EditorService> recorder) {
        return ServerFixtures.answering(EditorService.class, recorder, (method, args) -> switch (method.getName()) {
            case "isProjectOpen", "openTextEditor" -> true;
            case "openTextEditorAsync" -> Futures.immediateFuture(true);
            default -> null;
        });
    }

    /**
     * The Code Analysis table as the IDE registers it. Made before start (as the presenters below), so that the
     * startup runs its initialize once the constructor is done.
     */
    static SASTIssuesViewPresenter sastTable(ServiceProvider services, Recorder<SASTIssuesView> table) {
        SASTIssuesView view = ServerFixtures.answering(SASTIssuesView.class, table, (method, args) ->
            method.getName().equals("isIssuesTableEmptyAsync") ? Futures.immediateFuture(false) : null);
        SASTIssuesViewPresenter presenter = new SASTIssuesViewPresenter(services, view);
        services.getService(IssuesPresenterProvider.class).setSastIssuesViewPresenter(presenter);
        return presenter;
    }

    /** The issues that the core reloads into the Code Analysis table after a scan, in table order, once there are {@code count}. */
    @SuppressWarnings("unchecked")
    static List<SASTIssue> sastRows(Recorder<SASTIssuesView> table, int count) throws Exception {
        IssuesModel<SASTIssue> model = (IssuesModel<SASTIssue>) table.awaitCall("setModel")[0];
        ServerFixtures.until(() -> model.getIssues().size() == count);
        return model.getIssues();
    }

    /**
     * The Local View as the IDE builds it (its scan header and filter header presenters on recording views),
     * registered for the Local View tab.
     */
    static LocalViewPresenter localView(ServiceProvider services, LocalView view) {
        LocalViewPresenter presenter = new LocalViewPresenter(services, view, new LocalViewIssueLoader(services),
            new LocalViewScanPresenter(services, ServerFixtures.answering(LocalViewScanHeader.class, Recorder.of(LocalViewScanHeader.class),
                (method, args) -> method.getName().equals("getScanConfigDropdownComponent") ? Recorder.of(DropdownOrButtonComponent.class).proxy : null)),
            new LocalViewFilterPresenter(services, Recorder.of(LocalViewFilterHeader.class).proxy));
        services.getService(IssuesPresenterProvider.class).setLocalViewPresenter(presenter);
        return presenter;
    }

    /** Pages the Local View's table in as the IDE's table does, until its issues are {@code done}; answers them. */
    @SuppressWarnings("unchecked")
    static List<RemoteIssue> localRows(Recorder<LocalView> view, Predicate<List<RemoteIssue>> done) throws Exception {
        IssuesModel<RemoteIssue> model = (IssuesModel<RemoteIssue>) view.awaitCall("setModel")[0];
        Runnable nextPage = (Runnable) view.awaitCall("setOnNextPageNeededAction")[0];
        ServerFixtures.until(() -> {
            nextPage.run();
            return done.test(model.getIssues());
        });
        return model.getIssues();
    }

    /** Runs a full manual scan of the project with a scan configuration of that type, as the Local View requests it. */
    static void scan(StartedCore core, ScanType scanType) throws Exception {
        String config = configuration(core, scanType);
        CompletableFuture<ScanResult> end = new CompletableFuture<>();
        core.get(ScanStateService.class).subscribe(event -> {
            if (event.scanType() == scanType && event.scanMode() == ScanModeV2.MANUAL && event.scanState() == ScanState.COMPLETE) {
                end.complete(event.scanResult());
            }
        });
        core.get(ScanService.class).requestScanForConfigAsync(config, ImmutableSet.of(), Tier.Full, Trigger.UserRequested,
            new ToolTypeConverter().convertBack(new ScanTypeToToolTypeConverter().convert(scanType))).get(1, TimeUnit.MINUTES);
        assertEquals(ScanResult.SUCCEEDED, end.get(1, TimeUnit.MINUTES));
    }

    /** The issues of the latest manual scan of that type, page after page, as the Local View's loader loads them. */
    static List<RemoteIssue> localIssues(StartedCore core, ScanType scanType) throws Exception {
        LocalViewIssueLoader loader = new LocalViewIssueLoader(core.services);
        loader.prepareReset();
        while (loader.hasNextPage()) {
            CompletableFuture<IssuesLoaderResult> page = new CompletableFuture<>();
            loader.loadNextPage(scanType, false, ScanModeV2.MANUAL, page::complete, new CancellationObservable());
            assertEquals(false, page.get(1, TimeUnit.MINUTES).isError());
        }
        return new ArrayList<>(loader.getAllLoadedIssues());
    }

    private static String configuration(StartedCore core, ScanType scanType) throws Exception {
        ScanConfigurationService configurations = core.get(ScanConfigurationService.class);
        for (ScanConfiguration stored : configurations.getScanConfigurationsAsync().get(1, TimeUnit.MINUTES).value()) {
            if (configurations.getScanConfigForId(stored.getName()).get(1, TimeUnit.MINUTES).value().getScanType().getType()
                == new ScanTypeConverter().convertBack(scanType)) {
                return stored.getName();
            }
        }
        ScanConfigType type = configurations.getScanTypesAsync().get(1, TimeUnit.MINUTES).value().stream()
            .filter(t -> t.type() == scanType).findFirst().orElseThrow();
        CompletableFuture<Result<ScanConfigurationFormModel>> form = new CompletableFuture<>();
        configurations.createNewScanConfiguration(type, form::complete);
        ScanConfiguration config = form.get(1, TimeUnit.MINUTES).value().getModifiedScanConfig();
        config.setName("Jobs " + scanType.name());
        configurations.updateStoredConfigurations(List.of(config), List.of(), error -> { });
        return config.getName();
    }

    /**
     * The caller's per-project view state, kept in memory, with the issue tabs in manual mode: the tabs show the
     * manual scans that the tests run, and an unsorted table where no sort is stored (the getter is @NotNull).
     */
    static IssuesViewStateService viewState() {
        Map<String, Object> values = new ConcurrentHashMap<>();
        return ServerFixtures.answering(IssuesViewStateService.class, Recorder.of(IssuesViewStateService.class), (method, args) -> {
            String name = method.getName();
            if (name.startsWith("set") && args != null) {
                String key = name.substring(3) + (args.length > 1 ? args[1] : "");
                if (args[0] == null) {
                    values.remove(key);
                } else {
                    values.put(key, args[0]);
                }
                return null;
            }
            Object value = values.get(name.replaceFirst("^(get|is)", "") + (args == null ? "" : args[0]));
            return value != null ? value : method.getReturnType() == ScanMode.class ? ScanMode.MANUAL
                : method.getReturnType() == ScanModeV2.class ? ScanModeV2.MANUAL
                : method.getReturnType() == IssuesSortState.class ? IssuesSortState.DEFAULT_SORT : null;
        });
    }
}
