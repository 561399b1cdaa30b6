/*
 * Maps the file scan source to the core scan mode and back, pairing Manual with MANUAL and Auto
 * with AUTO.
 */
package com.solnotix.core.models.converters.scan;

import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.core.models.converters.TwoWayConverter;
import com.solnotix.core.models.scan.ScanModeV2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScanModeConverter implements TwoWayConverter<FileScanInfo.Source, ScanModeV2> {
    @Override
    @Nullable
    public ScanModeV2 convert(@NotNull FileScanInfo.Source value) {
        return switch (value) {
            case Manual -> ScanModeV2.MANUAL;
            case Auto -> ScanModeV2.AUTO;
            // Any other source converts to null.
            default -> null;
        };
    }

    @Override
    @Nullable
    public FileScanInfo.Source convertBack(@NotNull ScanModeV2 value) {
        return switch (value) {
            case AUTO -> FileScanInfo.Source.Auto;
            case MANUAL -> FileScanInfo.Source.Manual;
            // Any other mode converts back to UNRECOGNIZED instead of null, so the reverse
            // direction always returns a source value.
            default -> FileScanInfo.Source.UNRECOGNIZED;
        };
    }
}
