/*
 * Runs a scanned project with a fake UI and a recorded Local View, then fires the view's filter
 * action. For the default scan, the panel names the server "Rapid Scan Static", shows the
 * not-supported message and switches the side panel to REMOTE_FILTER_VIEW. For a POLARIS scan, it
 * lists named filters, a current user and the users matching an owner search. Applying a file text
 * filter then narrows the table to one pom.xml row.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.issues.models.Filter;
import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.models.UserInfo;
import com.solnotix.core.issues.views.localView.LocalView;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.SidePanelContentTypeEnum;
import com.solnotix.core.services.EditorService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Local View filter panel, which only Polaris scans have.
 */
class LocalFilterPanelJobTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh fake UI and
     * recorder.
     */
    private final CallerUi ui = new CallerUi();
    private final Recorder<LocalView> view = Recorder.of(LocalView.class);

    @Test
    void forTheSigmaScanTheLocalViewsFilterPanelSaysItHasNoFilters() throws Exception {
        try (StartedCore core = ScannedProject.startScanned(Recorder.of(EditorService.class), services -> {
            ui.install(services);
            ScannedProject.localView(services, view.proxy);
        })) {
            // Waits until the table shows all four rows of the scan before opening the filter
            // panel.
            ScannedProject.localRows(view, rows -> rows.size() == 4);
            ((Runnable) view.awaitCall("setFilterAction")[0]).run();
            assertEquals("Rapid Scan Static", ui.filters.awaitCall("setServerName")[0]);
            assertTrue(ui.filters.awaitCall("showFiltersNotSupportedMessage")[0].toString().contains("Rapid Scan Static"));
            Recorder.until(() -> view.calls("switchDetailsContent").stream().anyMatch(a -> a[0] == SidePanelContentTypeEnum.REMOTE_FILTER_VIEW));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void forAPolarisScanThePanelShowsItsFiltersAndUsersAndApplyFiltersTheTable() throws Exception {
        try (StartedCore core = ScannedProject.startScanned(Recorder.of(EditorService.class), ScanType.POLARIS, services -> {
            ui.install(services);
            ScannedProject.localView(services, view.proxy);
        })) {
            ScannedProject.localRows(view, rows -> rows.size() == 5);
            // Counts the filter lists sent so far, so the wait below only matches one sent after
            // the action.
            int loaded = ui.filters.calls("setFilterList").size();
            ((Runnable) view.awaitCall("setFilterAction")[0]).run();
            Recorder.until(() -> ui.filters.calls("setFilterList").size() > loaded);
            assertEquals("Polaris", ui.filters.last("setServerName")[0]);
            List<NamedFilter> filters = (List<NamedFilter>) ui.filters.last("setFilterList")[0];
            assertEquals(List.of("severity", "domain", "type", "status", "file"), filters.get(0).getFilters().stream().map(Filter::getId).toList());
            assertNotNull(ui.filters.awaitCall("setCurrentUser")[0]);
            ((BiConsumer<String, Instant>) ui.filters.awaitCall("setOwnerFilterAction")[0]).accept(System.getProperty("user.name").substring(0, 1), Instant.now());
            // The owner search uses the first letter of the OS user name, so at least one user
            // must match; argument 2 of setUserList holds the list.
            assertFalse(((List<UserInfo>) ui.filters.awaitCall("setUserList")[2]).isEmpty());

            ((BiConsumer<String, String>) ui.filters.awaitCall("setTextFilterAction")[0]).accept("file", "pom");
            ((Runnable) ui.filters.awaitCall("setApplyButtonAction")[0]).run();
            // The text filter "pom" on the file field must leave exactly one row, in pom.xml.
            ScannedProject.localRows(view, rows -> rows.size() == 1 && rows.get(0).getIssueFilePathWithLineNo().contains("pom.xml"));
        }
    }
}
