/*
 * Maps the controller's licensed tool type enum to the core ToolType and back through two switch
 * statements. The four named tools map one to one in both directions, so convertBack(convert(t))
 * returns t for each of them. Any other constant converts to null, which callers must handle.
 */
package com.solnotix.core.models.converters.tool;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.converters.TwoWayConverter;
import com.solnotix.core.models.tools.ToolType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A two way converter between {@code LicensedToolsConfig.Type} and {@code ToolType}
 */
public class ToolTypeConverter implements TwoWayConverter<LicensedToolsConfig.Type, ToolType> {

    /**
     * Converts a {@link LicensedToolsConfig.Type} to {@code ToolType}.
     *
     * @param type the controller tool type
     * @return the {@link ToolType}, or null for Unknown and unrecognised types
     */
    @Override
    public @Nullable ToolType convert(final @NotNull LicensedToolsConfig.Type type) {
        // A switch on an enum throws NullPointerException for a null argument, so the NotNull
        // contract is enforced at this line.
        switch (type) {
            case Coverity:
                return ToolType.COVERITY;
            case Blackduck:
                return ToolType.BLACKDUCK;
            case Sigma:
                return ToolType.SIGMA;
            case Bridge:
                return ToolType.BRIDGE;
            // Covers Unknown and every other constant without its own case.
            default:
                return null;
        }
    }

    /**
     * Converts a {@link ToolType} to {@code LicensedToolsConfig.Type}.
     *
     * @param toolType the tool type
     * @return the {@link LicensedToolsConfig.Type}
     */
    @Override
    public @Nullable LicensedToolsConfig.Type convertBack(final @NotNull ToolType toolType) {
        // Mirror of convert; a ToolType constant without a case here converts to null.
        switch (toolType) {
            case COVERITY:
                return LicensedToolsConfig.Type.Coverity;
            case BLACKDUCK:
                return LicensedToolsConfig.Type.Blackduck;
            case SIGMA:
                return LicensedToolsConfig.Type.Sigma;
            case BRIDGE:
                return LicensedToolsConfig.Type.Bridge;
            default:
                return null;
        }
    }
}
