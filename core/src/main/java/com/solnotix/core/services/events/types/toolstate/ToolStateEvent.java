/*
 * Carries the changed tool states; readers look one up by tool type rather than by the filter key
 * the map uses.
 */
package com.solnotix.core.services.events.types.toolstate;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.services.events.PluginEvent;

import java.util.Map;

/**
 * Carries the new state of each tool that changed, keyed by the tool's filter.
 */
public class ToolStateEvent implements PluginEvent {
    private final Map<ToolStateEventFilter, InstalledToolInfo> toolInfos;

    public ToolStateEvent(Map<ToolStateEventFilter, InstalledToolInfo> toolInfos) {
        this.toolInfos = toolInfos;
    }

    /**
     * Gives null when the event carries no info for the tool.
     */
    public InstalledToolInfo getToolInfo(LicensedToolsConfig.Type toolType) {
        // Scans the values in the map's iteration order and returns the first with that type; for
        // example, an empty map gives null for any type.
        return toolInfos.values().stream().filter(info -> info.getToolType() == toolType).findFirst().orElse(null);
    }
}
