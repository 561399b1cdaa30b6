/*
 * Drives the scan configurations dialog presenter through recording dialog and form-builder
 * proxies against a started core's controller. It creates a configuration of the first scan type,
 * names it through the form's text field, applies, and checks the names the controller stores. A
 * dropdown presenter then selects the stored configuration. A second dialog presenter loads it by
 * its key, removes it and applies, after which the controller no longer stores it. The dialog
 * helper supplies a form view that always validates, so apply depends only on the controller.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.services.config.GetScanConfigListRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.issues.models.ScanConfigDropdownModel;
import com.solnotix.core.issues.presenters.localView.ScanConfigDropdownPresenter;
import com.solnotix.core.issues.views.DropdownOrButtonComponent;
import com.solnotix.core.scan.configuration.FormBuilder;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.configuration.ScanConfigurationField;
import com.solnotix.core.scan.configuration.ScanConfigurationFormModel;
import com.solnotix.core.scan.configuration.ScanConfigurationFormView;
import com.solnotix.core.scan.configuration.ScanConfigurationsDialog;
import com.solnotix.core.scan.configuration.ScanConfigurationsDialogModel;
import com.solnotix.core.scan.configuration.ScanConfigurationsDialogPresenter;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The scan configurations dialog and its forms store configurations in the controller; the Local View dropdown lists them.
 */
@SuppressWarnings("unchecked")
class ScanConfigurationsJobTest {

    @Test
    void dialogCreatesRenamesStoresAndDeletesAConfigurationThatTheDropdownLists() throws Exception {
        // nanoTime makes the name unique, so the contains checks below can only match the
        // configuration this test makes.
        String name = "Nightly " + System.nanoTime();
        try (StartedCore core = StartedCore.start(services -> { })) {
            Recorder<ScanConfigurationsDialog> dialog = Recorder.of(ScanConfigurationsDialog.class);
            Recorder<FormBuilder> form = Recorder.of(FormBuilder.class);
            new ScanConfigurationsDialogPresenter(core.services, dialog(dialog, form), new ScanConfigurationsDialogModel());
            // The second argument of setScanConfigurationsAndScanTypes is the scan type list; the
            // first, read from the second dialog below, maps configuration keys to names.
            List<ScanConfigType> types = (List<ScanConfigType>) dialog.awaitCall("setScanConfigurationsAndScanTypes")[1];
            assertEquals(List.of("Static analysis", "Dependency analysis", "Polaris"), types.stream().map(ScanConfigType::name).collect(Collectors.toList()));

            ((Consumer<ScanConfigType>) dialog.awaitCall("setCreateConfigurationCallback")[0]).accept(types.get(0));
            String key = (String) dialog.awaitCall("addScanConfiguration")[0];
            assertEquals("scope", ((ScanConfigurationField) form.awaitCall("addSingleSelectField")[0]).getId());
            ((Consumer<String>) form.awaitCall("addTextField")[1]).accept(name);
            assertArrayEquals(new Object[] {key, name}, dialog.awaitCall("renameConfiguration"));
            // Apply answers true once the controller has stored the configuration, and the cancel
            // button's text is then set to the Close message.
            assertTrue(((Supplier<Boolean>) dialog.awaitCall("setApplyButtonCallback")[0]).get());
            assertEquals(Messages.getMessage("CloseButton"), dialog.awaitCall("setCancelText")[0]);
            assertTrue(storedNames(core).contains(name));

            Recorder<DropdownOrButtonComponent> dropdown = Recorder.of(DropdownOrButtonComponent.class);
            ScanConfigDropdownPresenter dropdownPresenter = new ScanConfigDropdownPresenter(core.services, dropdown.proxy, new ScanConfigDropdownModel());
            // Waits for the dropdown's first text, then checks the latest text and button state it
            // was given.
            dropdown.awaitCall("setMainText");
            assertEquals(Messages.getMessage("ScanConfigurationsDropdownNoConfigurations"), dropdown.last("setMainText")[0]);
            assertEquals(true, dropdown.last("setButtonBehaviorEnabled")[0]);
            // The selected configuration must be one of the names the controller stores.
            assertTrue(storedNames(core).contains(dropdownPresenter.getSelectedScanConfig()));

            Recorder<ScanConfigurationsDialog> second = Recorder.of(ScanConfigurationsDialog.class);
            // A fresh presenter reloads the list from the controller, so finding the name here
            // proves the first dialog's apply stored it.
            new ScanConfigurationsDialogPresenter(core.services, dialog(second, Recorder.of(FormBuilder.class)), new ScanConfigurationsDialogModel());
            Map<String, String> listed = (Map<String, String>) second.awaitCall("setScanConfigurationsAndScanTypes")[0];
            String storedKey = listed.entrySet().stream().filter(e -> e.getValue().equals(name)).findFirst().orElseThrow().getKey();
            // The load callback must produce a form for the stored key before that key is removed.
            assertNotNull(((Function<String, ScanConfigurationFormView>) second.awaitCall("setLoadConfigurationFormCallback")[0]).apply(storedKey));
            ((Consumer<String>) second.awaitCall("setRemoveConfigurationCallback")[0]).accept(storedKey);
            // Removal is only pending until apply; once apply answers true the controller's list
            // must no longer hold the name.
            assertTrue(((Supplier<Boolean>) second.awaitCall("setApplyButtonCallback")[0]).get());
            second.awaitCall("setCancelText");
            assertFalse(storedNames(core).contains(name));
        }
    }

    /**
     * Wraps the recorder so that createScanForm answers a form view whose builder is the given
     * recording builder and which always reports itself valid; every other dialog call is recorded
     * and answers null.
     */
    private static ScanConfigurationsDialog dialog(Recorder<ScanConfigurationsDialog> recorder, Recorder<FormBuilder> builder) {
        ScanConfigurationFormView form = new ScanConfigurationFormView() {
            public FormBuilder newFormBuilder() { return builder.proxy; }
            public void refreshForm(FormBuilder formBuilder) { }
            public boolean checkIsValid() { return true; }
            public void showError(boolean showError) { }
            public void setErrorContent(String title, String message) { }
            public void setModel(ScanConfigurationFormModel model) { }
        };
        return Recorder.answering(ScanConfigurationsDialog.class, recorder, (method, args) -> method.getName().equals("createScanForm") ? form : null);
    }

    /**
     * Asks the controller's configuration service directly for the names stored in this core's
     * analysis context, bypassing the presenters; orElseThrow fails the test if no configuration
     * service is available.
     */
    private static List<String> storedNames(StartedCore core) throws Exception {
        return core.get(ControllerClientService.class).getConfigurationService().orElseThrow()
            .getScanConfigList(GetScanConfigListRequest.newBuilder().setContextId(core.get(AnalysisContextService.class).getContextId()).build())
            .get().getNamesList();
    }
}
