/*
 * Picks the refresh request tier from a scan configuration's mode with a single equality check, so
 * a non-null mode never yields null.
 */
package com.solnotix.core.models.converters.scan.controller;

import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.core.models.converters.OneWayConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A converter from the scan mode of a scan configuration to the tier of the scan request.
 */
public class ScanModeToTierConverter implements OneWayConverter<ScanConfig.ScanMode.Mode, RefreshResultsRequest.Tier> {

    /**
     * An active-file scan is a fast scan; every other mode scans the whole project in full.
     *
     * @param mode the scan mode
     * @return the {@link RefreshResultsRequest.Tier}
     */
    @Override
    public @Nullable RefreshResultsRequest.Tier convert(final @NotNull ScanConfig.ScanMode.Mode mode) {
        // Only ActiveFile maps to Fast; any other constant of the mode enum, whatever it is,
        // yields Full.
        return mode == ScanConfig.ScanMode.Mode.ActiveFile ? RefreshResultsRequest.Tier.Fast : RefreshResultsRequest.Tier.Full;
    }
}
