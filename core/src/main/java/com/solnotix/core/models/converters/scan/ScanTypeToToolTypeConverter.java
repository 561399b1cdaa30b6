package com.solnotix.core.models.converters.scan;

import com.solnotix.core.models.converters.OneWayConverter;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.tools.ToolType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A converter to convert from {@link ScanType} to {@link ToolType}.
 */
public class ScanTypeToToolTypeConverter implements OneWayConverter<ScanType, ToolType> {

    /**
     * Converts {@link ScanType} to {@link ToolType}.
     *
     * @param scanType the scan type
     * @return the {@link ToolType}
     */
    @Override
    public @Nullable ToolType convert(final @NotNull ScanType scanType) {
        // Both Coverity scan types collapse to ToolType.COVERITY, so this mapping cannot be
        // reversed to a single ScanType. POLARIS maps to ToolType.BRIDGE.
        switch (scanType) {
            case COVERITY_CLI:
            case COVERITY:
                return ToolType.COVERITY;
            case BLACK_DUCK:
                return ToolType.BLACKDUCK;
            case SIGMA:
                return ToolType.SIGMA;
            case POLARIS:
                return ToolType.BRIDGE;
        }
        // Returns null for any constant without a case.
        return null;
    }
}
