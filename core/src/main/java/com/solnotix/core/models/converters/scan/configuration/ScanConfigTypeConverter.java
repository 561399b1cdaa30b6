/*
 * Maps a scan type entry between the controller message, which carries a name, a type enum and a
 * diffing flag, and the core ScanConfigType. The type enum is translated constant by constant.
 * Constants with no counterpart become null going in and Unspecified coming back, so Unspecified
 * survives a round trip as Unspecified.
 */
package com.solnotix.core.models.converters.scan.configuration;

import com.solnotix.controller.ScanConfig;
import com.solnotix.core.models.converters.TwoWayConverter;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.scan.configuration.ScanConfigType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScanConfigTypeConverter implements TwoWayConverter<ScanConfig.ScanType, ScanConfigType> {
    /**
     * Converts a {@link ScanConfig.ScanType} to {@code ScanConfigType}.
     *
     * @param scanType the scan type
     * @return the {@link ScanConfigType}
     */
    @Override
    public @Nullable ScanConfigType convert(final @NotNull ScanConfig.ScanType scanType) {
        final ScanType type;
        // For example, a Polaris entry yields a ScanConfigType with the same name, POLARIS, and
        // the same diffing flag; Unspecified or any other unlisted constant reaches default.
        switch (scanType.getType()) {
            case Polaris:
                type = ScanType.POLARIS;
                break;
            case Coverity:
                type = ScanType.COVERITY;
                break;
            case Sigma:
                type = ScanType.SIGMA;
                break;
            case BlackDuck:
                type = ScanType.BLACK_DUCK;
                break;
            case CoverityCli:
                type = ScanType.COVERITY_CLI;
                break;
            default:
                // Assigned explicitly so the final local is definitely assigned; this null is
                // passed into the ScanConfigType as its type.
                type = null;
        }

        return new ScanConfigType(
            scanType.getName(),
            type,
            scanType.getSupportsDiffing()
        );
    }

    /**
     * Converts a {@link ScanConfigType} to {@code ScanConfig.ScanType}.
     *
     * @param value the {@link ScanConfigType}
     * @return the {@link ScanConfig.ScanType}
     */
    @Override
    public @Nullable ScanConfig.ScanType convertBack(@NotNull ScanConfigType value) {
        // If value.type() is null, as after converting Unspecified, it maps to Unspecified
        // without switching on it.
        final ScanConfig.ScanType.Type type;
        if (value.type() == null) {
            type = ScanConfig.ScanType.Type.Unspecified;
        } else switch (value.type()) {
            case COVERITY:
                type = ScanConfig.ScanType.Type.Coverity;
                break;
            case COVERITY_CLI:
                type = ScanConfig.ScanType.Type.CoverityCli;
                break;
            case BLACK_DUCK:
                type = ScanConfig.ScanType.Type.BlackDuck;
                break;
            case POLARIS:
                type = ScanConfig.ScanType.Type.Polaris;
                break;
            case SIGMA:
                type = ScanConfig.ScanType.Type.Sigma;
                break;
            // Catches any core constant not listed above, so the builder always receives a
            // non-null enum value.
            default:
                type = ScanConfig.ScanType.Type.Unspecified;
                break;
        }

        return ScanConfig.ScanType.newBuilder()
            .setName(value.name())
            .setType(type)
            .build();
    }
}
