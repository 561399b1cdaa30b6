/*
 * Maps a scan form config value tree to the core configuration value and back, field by field.
 * Both directions recurse into children with the same converter, so a whole tree converts in one
 * call and sibling order is kept. The issue source is the one optional field: the form side tracks
 * its presence with hasIssueSource, the core side uses null.
 */
package com.solnotix.core.models.converters.scan.configuration;

import com.solnotix.controller.services.config.ScanForm;
import com.solnotix.core.models.converters.TwoWayConverter;
import com.solnotix.core.scan.configuration.ScanConfigurationValue;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A two way converter between {@code ScanForm.ConfigValue} and {@code ScanConfigurationValue}
 */
public class ScanConfigValueConverter implements TwoWayConverter<ScanForm.ConfigValue, ScanConfigurationValue> {

    /**
     * Converts a {@link ScanForm.ConfigValue} to {@code ScanConfigurationValue}. Children recurse
     * through this converter and keep their order. An unset issue source becomes null, which the
     * form shows as a field with no source yet.
     *
     * @param configValue the config value
     * @return the {@link ScanConfigurationValue}
     */
    @Override
    public @Nullable ScanConfigurationValue convert(final @NotNull ScanForm.ConfigValue configValue) {
        // Recursion goes as deep as the child tree; a value with no children gets an empty list,
        // not null, because collect always builds a list.
        return new ScanConfigurationValue(
            configValue.getId(),
            configValue.getValue(),
            configValue.getDisplayValue(),
            configValue.getSelected(),
            configValue.getChildrenList().stream().map(this::convert).collect(Collectors.toList()),
            configValue.hasIssueSource() ? configValue.getIssueSource() : null
        );
    }

    /**
     * Converts a {@link ScanConfigurationValue} to {@code ScanForm.ConfigValue}. A null issue
     * source stays unset.
     *
     * @param value the value
     * @return the {@link ScanForm.ConfigValue}
     */
    @Override
    public @Nullable ScanForm.ConfigValue convertBack(final @NotNull ScanConfigurationValue value) {
        // Every field but the issue source is copied unconditionally; children are converted first
        // and then added in one step.
        final ScanForm.ConfigValue.Builder builder = ScanForm.ConfigValue.newBuilder()
            .setId(value.getId())
            .setValue(value.getValue())
            .setDisplayValue(value.getDisplayValue())
            .setSelected(value.isSelected())
            .addAllChildren(value.getChildrenList().stream().map(this::convertBack).collect(Collectors.toList()));
        // Skipping the setter for null leaves the field unset, so hasIssueSource is false and
        // convert turns it back into null, which keeps the round trip intact.
        if (value.getIssueSource() != null) {
            builder.setIssueSource(value.getIssueSource());
        }
        return builder.build();
    }
}
