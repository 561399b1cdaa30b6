package com.solnotix.core.models.converters.tool;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.tools.ToolType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ToolTypeConverterTest {
    private final ToolTypeConverter converter = new ToolTypeConverter();

    @Test
    void mapsEachToolBothWays() {
        assertEquals(LicensedToolsConfig.Type.Coverity, converter.convertBack(ToolType.COVERITY));
        assertEquals(LicensedToolsConfig.Type.Blackduck, converter.convertBack(ToolType.BLACKDUCK));
        assertEquals(LicensedToolsConfig.Type.Sigma, converter.convertBack(ToolType.SIGMA));
        assertEquals(LicensedToolsConfig.Type.Bridge, converter.convertBack(ToolType.BRIDGE));
        for (ToolType type : ToolType.values()) {
            assertEquals(type, converter.convert(converter.convertBack(type)));
        }
    }

    @Test
    void unknownToolHasNoToolType() {
        assertNull(converter.convert(LicensedToolsConfig.Type.Unknown));
    }
}
