package com.solnotix.core.models.converters.scan.configuration;

import com.solnotix.controller.ConfigId;
import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.config.ScanForm;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.scan.configuration.ScanConfiguration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScanConfigurationConverterTest {
    @Test
    void takesNameIdAndLocationFromConfigIdAndKeepsGroupOrder() {
        ScanForm form = ScanForm.newBuilder()
                .setConfigId(ConfigId.newBuilder().setName("Nightly").setId("42").setLocation("/ws/.conf"))
                .setScanType(ScanConfig.ScanType.newBuilder().setType(ScanConfig.ScanType.Type.Sigma).setName("Sigma"))
                .addGroups(ScanForm.ConfigGroup.newBuilder().setName("first"))
                .addGroups(ScanForm.ConfigGroup.newBuilder().setName("second"))
                .build();

        ScanConfiguration configuration = new ScanConfigurationConverter().convert(form);

        assertEquals("Nightly", configuration.getName());
        assertEquals("42", configuration.getId());
        assertEquals("/ws/.conf", configuration.getLocation());
        assertEquals(ScanType.SIGMA, configuration.getScanType().type());
        assertEquals("second", configuration.getGroups().get(1).getName());
    }
}
