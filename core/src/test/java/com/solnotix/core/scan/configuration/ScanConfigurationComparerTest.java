/*
 * Loads one ScanConfiguration from a ScanForm through the converter and compares it with copies
 * using ScanConfigurationComparer.areEqual. The form has a single-select scope field with Project
 * selected and a child Paths group with an exclude text field. Edits can therefore reach a
 * top-level field and a nested one. Each edit works on a fresh copy that must first compare equal
 * to the original, so a failure points at that single edit.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.controller.ConfigId;
import com.solnotix.controller.IssueSource;
import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.config.DisplayKind;
import com.solnotix.controller.services.config.ScanForm;
import com.solnotix.core.models.converters.scan.configuration.ScanConfigurationConverter;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The comparison behind the configurations dialog's unsaved-edits check, on configurations loaded from scan forms.
 */
class ScanConfigurationComparerTest {

    /**
     * Layout the helpers rely on: scope is the first field of group 0, and exclude is the first
     * field of group 0's first child group.
     */
    private static final ScanForm FORM = ScanForm.newBuilder()
        .setConfigId(ConfigId.newBuilder().setName("Nightly").setId("1"))
        .setScanType(ScanConfig.ScanType.newBuilder().setType(ScanConfig.ScanType.Type.Sigma).setName("Static analysis"))
        .addGroups(ScanForm.ConfigGroup.newBuilder().setName("Scope")
            .addFields(ScanForm.ConfigField.newBuilder().setId("scope").setDisplayKind(DisplayKind.SingleSelect)
                .setValue(ScanForm.ConfigValue.newBuilder()
                    .addChildren(ScanForm.ConfigValue.newBuilder().setValue("ActiveFile"))
                    .addChildren(ScanForm.ConfigValue.newBuilder().setValue("Project").setSelected(true))))
            .addChildren(ScanForm.ConfigGroup.newBuilder().setName("Paths")
                .addFields(ScanForm.ConfigField.newBuilder().setId("exclude").setDisplayKind(DisplayKind.Text)
                    .setValue(ScanForm.ConfigValue.newBuilder().setValue("build")))))
        .build();

    @Test
    void twoNullsAreEqualAndOnlyOneNullDiffers() {
        // Two nulls compare equal, but a loaded configuration against null does not.
        assertTrue(ScanConfigurationComparer.areEqual(null, null));
        assertFalse(ScanConfigurationComparer.areEqual(load(FORM), null));
    }

    @Test
    void eachFormEditMakesTheCopyDiffer() {
        ScanConfiguration original = load(FORM);
        // The four edits rename the configuration, move the scope selection from Project to
        // ActiveFile, change the exclude text from build to out, and give scope an issue source.
        List<Consumer<ScanConfiguration>> edits = List.of(
            copy -> copy.setName("Renamed"),
            copy -> scope(copy).updateSelection(new ScanConfigurationValue("", "ActiveFile", "", true, List.of(), null)),
            copy -> copy.getGroups().get(0).getChildrenList().get(0).getFieldsList().get(0).getValue().setTextValue("out"),
            copy -> scope(copy).setIssueSource(IssueSource.getDefaultInstance()));
        for (Consumer<ScanConfiguration> edit : edits) {
            // If the copy shared nested values with the original, an edit would change both and
            // the comparison below would stay true, so this also shows copy() separates them.
            ScanConfiguration copy = original.copy();
            assertTrue(ScanConfigurationComparer.areEqual(original, copy));
            edit.accept(copy);
            assertFalse(ScanConfigurationComparer.areEqual(original, copy));
        }
    }

    /**
     * Converts the form the way the dialog does when it loads configurations.
     */
    private static ScanConfiguration load(ScanForm form) {
        return new ScanConfigurationConverter().convert(form);
    }

    /**
     * Value of the scope field, the first field of the first group.
     */
    private static ScanConfigurationValue scope(ScanConfiguration configuration) {
        return configuration.getGroups().get(0).getFieldsList().get(0).getValue();
    }
}
