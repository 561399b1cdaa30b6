/*
 * Builds a core scan configuration from a scan form. Name, id and location come from the form's
 * config id, the scan type goes through ScanConfigTypeConverter, and each group goes through
 * ScanConfigGroupConverter.
 */
package com.solnotix.core.models.converters.scan.configuration;

import com.solnotix.controller.services.config.ScanForm;
import com.solnotix.core.models.converters.OneWayConverter;
import com.solnotix.core.scan.configuration.ScanConfiguration;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A converter from {@code ScanForm} to {@code ScanConfiguration}. The way back is built in
 * ScanConfigurationServiceImpl.storeScanConfiguration.
 */
public class ScanConfigurationConverter implements OneWayConverter<ScanForm, ScanConfiguration> {

    /**
     * Converts a {@link ScanForm} to {@code ScanConfiguration}, keeping the order of its groups.
     *
     * @param scanForm the scan form
     * @return the {@link ScanConfiguration}
     */
    @Override
    public @Nullable ScanConfiguration convert(final @NotNull ScanForm scanForm) {
        // One group converter serves every group of this form; a fresh one is made on each call,
        // so nothing is shared between forms.
        final ScanConfigGroupConverter groupConverter = new ScanConfigGroupConverter();
        // Argument order here is name, type, groups, id, location; three of these come from the
        // same config id.
        return new ScanConfiguration(
            scanForm.getConfigId().getName(),
            new ScanConfigTypeConverter().convert(scanForm.getScanType()),
            scanForm.getGroupsList().stream().map(groupConverter::convert).collect(Collectors.toList()),
            scanForm.getConfigId().getId(),
            scanForm.getConfigId().getLocation()
        );
    }
}
