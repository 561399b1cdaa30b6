package com.solnotix.core.models.converters.scan.configuration;

import com.solnotix.controller.services.config.ScanForm;
import com.solnotix.core.models.converters.TwoWayConverter;
import com.solnotix.core.scan.configuration.ScanConfigurationField;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A two way converter between {@code ScanForm.ConfigField} and {@code ScanConfigurationField}
 */
public class ScanConfigFieldConverter implements TwoWayConverter<ScanForm.ConfigField, ScanConfigurationField> {

    /**
     * Converts a {@link ScanForm.ConfigField} to {@code ScanConfigurationField}.
     *
     * @param configField the config field
     * @return the {@link ScanConfigurationField}
     */
    @Override
    public @Nullable ScanConfigurationField convert(final @NotNull ScanForm.ConfigField configField) {
        // The display kind may be null when DisplayKindConverter does not recognise it, and it is
        // stored as is. This method always returns a new object, never null.
        final ScanConfigurationField result = new ScanConfigurationField(
            configField.getId(),
            new DisplayKindConverter().convert(configField.getDisplayKind()),
            new ScanConfigValueConverter().convert(configField.getValue()),
            configField.getDisplayName(),
            configField.getRequired(),
            configField.getHintText()
        );

        return result;
    }

    /**
     * Converts a {@link ScanConfigurationField} to {@code ScanForm.ConfigField}.
     *
     * @param field the field
     * @return the {@link ScanForm.ConfigField}
     */
    @Override
    public @Nullable ScanForm.ConfigField convertBack(final @NotNull ScanConfigurationField field) {
        // requireNonNull makes an unmapped display kind fail here with NullPointerException,
        // rather than handing null to the builder. The other fields are copied unchanged, and the
        // value goes through ScanConfigValueConverter.
        final ScanForm.ConfigField scanConfigField = ScanForm.ConfigField.newBuilder()
            .setId(field.getId())
            .setDisplayKind(Objects.requireNonNull(new DisplayKindConverter().convertBack(field.getDisplayKind())))
            .setDisplayName(field.getDisplayName())
            .setRequired(field.getRequired())
            .setHintText(field.getHintText())
            .setValue(new ScanConfigValueConverter().convertBack(field.getValue()))
            .build();

        return scanConfigField;
    }
}
