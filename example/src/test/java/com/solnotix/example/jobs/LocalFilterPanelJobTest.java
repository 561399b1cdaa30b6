package com.solnotix.example.jobs;

import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.core.issues.models.Filter;
import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.models.UserInfo;
import com.solnotix.core.issues.presenters.localView.LocalViewFilterViewPresenter;
import com.solnotix.core.issues.views.localView.LocalView;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.SidePanelContentTypeEnum;
import com.solnotix.core.scan.IssueFilterService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.DefaultEventFilter;
import com.solnotix.core.services.events.types.local.LocalFilterViewEvent;
import com.solnotix.core.services.events.types.local.LocalFilterViewEventListener;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 11: the Local View filter panel (Polaris-only filters; the stand-in runs Sigma, so the panel itself is driven too).
 */
class LocalFilterPanelJobTest {

    private final CallerUi ui = new CallerUi();
    private final Recorder<LocalView> view = Recorder.of(LocalView.class);

    @Test
    void forTheSigmaScanTheLocalViewsFilterPanelSaysItHasNoFilters() throws Exception {
        try (StartedCore core = ScannedProject.startScanned(Recorder.of(EditorService.class), services -> {
            ui.install(services);
            ScannedProject.localView(services, view.proxy);
        })) {
            ScannedProject.localRows(view, rows -> rows.size() == 4);
            ((Runnable) view.awaitCall("setFilterAction")[0]).run();
            assertEquals("Rapid Scan Static", ui.filters.awaitCall("setServerName")[0]);
            assertTrue(ui.filters.awaitCall("showFiltersNotSupportedMessage")[0].toString().contains("Rapid Scan Static"));
            Recorder.until(() -> view.calls("switchDetailsContent").stream().anyMatch(a -> a[0] == SidePanelContentTypeEnum.REMOTE_FILTER_VIEW));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void thePanelShowsTheLoadedFiltersAndUsersAndApplyRaisesTheChange() throws Exception {
        try (StartedCore core = StartedCore.start(ui::install)) {
            ScannedProject.write(core.project);
            ScannedProject.scan(core, ScanType.SIGMA);
            List<LocalFilterViewEvent.EventType> events = new CopyOnWriteArrayList<>();
            core.get(PluginEventService.class).addPluginEventListener(
                (LocalFilterViewEventListener) event -> events.add(event.getEventType()), DefaultEventFilter.NO_FILTER);
            LocalViewFilterViewPresenter panel = core.get(UiComponentFactory.class).createLocalViewFilterViewComponent(view.proxy);
            ConfigSource sigma = ConfigSource.newBuilder().setSource(FileScanInfo.Source.Manual)
                .setScanType(ScanConfig.ScanType.newBuilder().setType(ScanConfig.ScanType.Type.Sigma).setName("SIGMA")).build();
            core.get(IssueFilterService.class).refreshLocalIssueFilters(sigma, model -> panel.refreshFilters(model, "SIGMA"));
            List<NamedFilter> filters = (List<NamedFilter>) ui.filters.awaitCall("setFilterList")[0];
            assertEquals(List.of("severity", "domain", "type", "status", "file"), filters.get(0).getFilters().stream().map(Filter::getId).toList());
            assertNotNull(ui.filters.awaitCall("setCurrentUser")[0]);
            ((BiConsumer<String, Instant>) ui.filters.awaitCall("setOwnerFilterAction")[0]).accept(System.getProperty("user.name").substring(0, 1), Instant.now());
            assertFalse(((List<UserInfo>) ui.filters.awaitCall("setUserList")[2]).isEmpty());

            ((BiConsumer<String, String>) ui.filters.awaitCall("setTextFilterAction")[0]).accept("file", "Dao");
            ((Runnable) ui.filters.awaitCall("setApplyButtonAction")[0]).run();
            Recorder.until(() -> events.contains(LocalFilterViewEvent.EventType.LOCAL_FILTERS_CHANGED));
            assertEquals("Dao", panel.getFilters().get(0).getFilters().get(4).getFilterValues().get(0).getValue());
            ((Runnable) ui.filters.awaitCall("setCloseButtonAction")[0]).run();
            Recorder.until(() -> events.contains(LocalFilterViewEvent.EventType.HIDE_LOCAL_FILTERS));
        }
    }
}
