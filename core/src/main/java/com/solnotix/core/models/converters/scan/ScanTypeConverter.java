package com.solnotix.core.models.converters.scan;

import com.solnotix.controller.ScanConfig;
import com.solnotix.core.models.converters.TwoWayConverter;
import com.solnotix.core.models.scan.ScanType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A two way converter between {@code ScanType} and {@code ScanConfig.ScanType.Type}
 */
public class ScanTypeConverter implements TwoWayConverter<ScanConfig.ScanType.Type, ScanType> {

    /**
     * Converts a {@link ScanConfig.ScanType.Type} to {@code ScanType}.
     *
     * @param scanType the scan type
     * @return the {@link ScanType}
     */
    @Override
    public @Nullable ScanType convert(final @NotNull ScanConfig.ScanType.Type scanType) {
        // Each case maps one constant to its counterpart. There is no default, so any other
        // constant, such as Unspecified, falls through to the null return.
        switch (scanType) {
            case Coverity:
                return ScanType.COVERITY;
            case CoverityCli:
                return ScanType.COVERITY_CLI;
            case BlackDuck:
                return ScanType.BLACK_DUCK;
            case Polaris:
                return ScanType.POLARIS;
            case Sigma:
                return ScanType.SIGMA;
        }

        // Callers must handle null. A constant added to either enum also returns null until a case
        // is added here.
        return null;
    }

    /**
     * Converts a {@link ScanType} to {@code ScanConfig.ScanType.Type}.
     *
     * @param scanType the scan type
     * @return the {@link ScanConfig.ScanType.Type}
     */
    @Override
    public @Nullable ScanConfig.ScanType.Type convertBack(final @NotNull ScanType scanType) {
        // This is the inverse of convert: for the five listed values, convertBack(convert(x))
        // returns x.
        switch (scanType) {
            case COVERITY:
                return ScanConfig.ScanType.Type.Coverity;
            case COVERITY_CLI:
                return ScanConfig.ScanType.Type.CoverityCli;
            case BLACK_DUCK:
                return ScanConfig.ScanType.Type.BlackDuck;
            case POLARIS:
                return ScanConfig.ScanType.Type.Polaris;
            case SIGMA:
                return ScanConfig.ScanType.Type.Sigma;
        }

        return null;
    }
}
