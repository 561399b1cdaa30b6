/*
 * Round-trips a ScanForm.ConfigValue proto through ScanConfigValueConverter into a
 * ScanConfigurationValue and back, with one child option to show that children convert the same
 * way and keep their own fields.
 */
package com.solnotix.core.models.converters.scan.configuration;

import com.solnotix.controller.IssueSource;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.ScanForm;
import com.solnotix.core.scan.configuration.ScanConfigurationValue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScanConfigValueConverterTest {
    private final ScanConfigValueConverter converter = new ScanConfigValueConverter();

    /**
     * The child option sets no issue source, unlike its parent.
     */
    private static final ScanForm.ConfigValue VALUE = ScanForm.ConfigValue.newBuilder()
            .setId("scope").setValue("src").setDisplayValue("Sources")
            .setIssueSource(IssueSource.newBuilder().setServerType(ServerType.Polaris))
            .addChildren(ScanForm.ConfigValue.newBuilder().setId("opt").setValue("a").setDisplayValue("A").setSelected(true))
            .build();

    @Test
    void convertsValueAndItsOptionsLeavingAnUnsetSourceNull() {
        ScanConfigurationValue value = converter.convert(VALUE);
        assertEquals("src", value.getValue());
        assertEquals("Sources", value.getDisplayValue());
        assertEquals(ServerType.Polaris, value.getIssueSource().getServerType());
        ScanConfigurationValue option = value.getChildrenList().get(0);
        assertEquals("opt", option.getId());
        assertTrue(option.isSelected());
        // An unset issue source on the proto comes out as null rather than as a default instance.
        assertNull(option.getIssueSource());
    }

    @Test
    void convertsBackToTheSameMessage() {
        // Proto equality covers every field, so the child's unset source must stay unset on the
        // way back, and the parent's source must be kept.
        assertEquals(VALUE, converter.convertBack(converter.convert(VALUE)));
    }
}
