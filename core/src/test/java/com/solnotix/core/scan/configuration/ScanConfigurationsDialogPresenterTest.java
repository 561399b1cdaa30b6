/*
 * Exercises the Apply path of ScanConfigurationsDialogPresenter with fakes for the form view, form
 * builder, configuration service and dialog, which all record their calls in one list.
 * openAndCreate constructs the presenter, takes the create-configuration callback it hands to the
 * dialog, and fires it to add a configuration. It then returns the Apply callback. The service
 * starts out holding two configurations both named Nightly, so a clash among stored names alone
 * does not stop Apply.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.core.models.Result;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.utils.Messages;
import com.google.common.util.concurrent.Futures;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The configurations dialog's checks before Apply stores anything: every form valid, and no edited configuration named like another.
 */
@SuppressWarnings("unchecked")
@ExtendWith(RunInline.class)
class ScanConfigurationsDialogPresenterTest {

    /**
     * The only scan type offered; the create callback and the created configuration both use it.
     */
    private static final ScanConfigType STATIC = new ScanConfigType("Static analysis", ScanType.SIGMA, false);

    /**
     * One entry per recorded call; openAndCreate clears it so call only sees the current dialog's
     * calls.
     */
    private final List<List<Object>> calls = new ArrayList<>();

    @Test
    void anInvalidFormStopsApplyAndIsSelected() {
        // The form reports itself invalid, so Apply returns false, selects the new configuration
        // by name, shows the validation error and never updates the stored configurations.
        Supplier<Boolean> apply = openAndCreate("Nightly", false);
        assertFalse(apply.get());
        assertEquals(List.of("Nightly"), call("selectConfiguration"));
        assertEquals(List.of(Messages.getMessage("ScanConfigurationValidationErrorTitle"),
            Messages.getMessage("ScanConfigurationValidationErrorDescription")), call("setErrorContent"));
        assertNull(call("updateStoredConfigurations"));
    }

    @Test
    void onlyAnEditedConfigurationNamedLikeAnotherStopsApply() {
        // The form is valid, but the text field callback passed as the second argument of the last
        // addTextField call renames Weekly to Nightly, clashing with the stored ones.
        Supplier<Boolean> apply = openAndCreate("Weekly", true);
        ((Consumer<String>) call("addTextField").get(1)).accept("Nightly");
        assertFalse(apply.get());
        assertEquals(List.of(MessageFormat.format(Messages.getMessage("ScanConfigurationNameValidationErrorTitle"), "Nightly"),
            Messages.getMessage("ScanConfigurationNameValidationErrorDescription")), call("setErrorContent"));
        assertNull(call("updateStoredConfigurations"));

        // A fresh dialog where Weekly keeps its name: Apply succeeds and the list handed to
        // updateStoredConfigurations starts with it, although the two stored Nightly
        // configurations still share a name.
        assertTrue(openAndCreate("Weekly", true).get());
        assertEquals("Weekly", ((List<ScanConfiguration>) call("updateStoredConfigurations").get(0)).get(0).getName());
    }

    /**
     * The name goes to the configuration that createNewScanConfiguration delivers through its
     * second argument, a callback; valid is what the form's checkIsValid answers.
     */
    private Supplier<Boolean> openAndCreate(String name, boolean valid) {
        calls.clear();
        ScanConfigurationFormView form = fake(ScanConfigurationFormView.class, Map.of("checkIsValid", valid, "newFormBuilder", fake(FormBuilder.class, Map.of(), calls)), calls);
        ScanConfigurationService service = fake(ScanConfigurationService.class, Map.of(
            "getScanConfigurationsAsync", Futures.immediateFuture(new Result<>(List.of(ScanConfiguration.getDefault("Nightly"), ScanConfiguration.getDefault("Nightly")))),
            "getScanTypesAsync", Futures.immediateFuture(new Result<>(List.of(STATIC))),
            "createNewScanConfiguration", (Function<Object[], Object>) args -> {
                ((Consumer<Result<ScanConfigurationFormModel>>) args[1]).accept(new Result<>(new ScanConfigurationFormModel("new",
                    new ScanConfiguration(name, STATIC, new ArrayList<>(), "id-" + name, ""), true)));
                // The result reaches the presenter through the callback, so the return value
                // carries nothing.
                return null;
            }), calls);
        Map<Class<?>, Object> services = Map.of(ScanConfigurationService.class, service, StartupService.class, fake(StartupService.class, Map.of()));
        ScanConfigurationsDialog dialog = fake(ScanConfigurationsDialog.class, Map.of("createScanForm", form), calls);
        // The presenter is not kept; the tests reach it only through the callbacks it registers on
        // the dialog.
        new ScanConfigurationsDialogPresenter(registry(services), dialog, new ScanConfigurationsDialogModel());
        ((Consumer<ScanConfigType>) call("setCreateConfigurationCallback").get(0)).accept(STATIC);
        return (Supplier<Boolean>) call("setApplyButtonCallback").get(0);
    }

    /**
     * Arguments of the last recorded call to the method, or null when it was never called.
     */
    private List<Object> call(String method) {
        return argumentsOf(calls, method).stream().reduce((first, last) -> last).orElse(null);
    }
}
