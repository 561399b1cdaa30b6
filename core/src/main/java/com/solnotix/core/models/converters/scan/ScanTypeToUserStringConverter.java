package com.solnotix.core.models.converters.scan;

import com.solnotix.core.models.converters.OneWayConverter;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.utils.Messages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A converter to convert {@link ScanType} to the corresponding user friendly {@link String}.
 */
public class ScanTypeToUserStringConverter implements OneWayConverter<ScanType, String> {

    /**
     * Converts the {@link ScanType} to the corresponding user friendly {@link String}.
     *
     * @param scanType the scan type
     * @return the {@link String}
     */
    @Override
    public @Nullable String convert(final @NotNull ScanType scanType) {
        // COVERITY_CLI shares the Coverity message key, so users see both scan types under one
        // name. Each key must be present in the Messages resources.
        switch (scanType) {
            case COVERITY_CLI:
            case COVERITY:
                return Messages.getMessage("ScanType_UserFriendlyName_Coverity");
            case BLACK_DUCK:
                return Messages.getMessage("ScanType_UserFriendlyName_BlackDuck");
            case SIGMA:
                return Messages.getMessage("ScanType_UserFriendlyName_Sigma");
            case POLARIS:
                return Messages.getMessage("ScanType_UserFriendlyName_Polaris");
        }
        // Returns null for any constant without a case, instead of a fallback label.
        return null;
    }
}
