/*
 * Feeds ToolStateService three updates of the local engines and checks which plugin events it
 * sends. The fake event service appends each call's argument array to events. In each array, index
 * 0 is the ToolStateEvent and index 1 is the set of filters for the engines that changed.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.LicensedToolsConfig.Type;
import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.toolstate.ToolStateEvent;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The local engines' state: each update announces only the engines that changed, in one event, and keeps
 * the engines it does not mention.
 */
class ToolStateServiceTest {
    private final List<Object[]> events = new ArrayList<>();

    @Test
    void onlyChangedEnginesAreAnnouncedAndUnmentionedOnesAreKept() {
        ToolStateService tools = new ToolStateService(services(Map.of(PluginEventService.class, fake(PluginEventService.class,
            Map.of("notifyPluginEventListenersAsync", (Function<Object[], Object>) events::add)))));
        // First update: Sigma installed at 1.0 is a change, while Coverity given only its type
        // does not count as installed, so the one event names Sigma alone.
        tools.setLocalToolsAvailable(Map.of(Type.Sigma, new InstalledToolInfo(Type.Sigma, "1.0", ""), Type.Coverity, new InstalledToolInfo(Type.Coverity)));
        // Sigma's info is the same and Coverity is left out, so nothing changes and no event is
        // sent.
        tools.setLocalToolsAvailable(Map.of(Type.Sigma, new InstalledToolInfo(Type.Sigma, "1.0", "")));
        // Sigma's suggested version changes and Blackduck appears, so the second event names both.
        tools.setLocalToolsAvailable(Map.of(Type.Sigma, new InstalledToolInfo(Type.Sigma, "1.0", "1.1"),
            Type.Blackduck, new InstalledToolInfo(Type.Blackduck, "2.0", "")));

        assertEquals(2, events.size());
        assertEquals(Set.of(ToolStateEventFilter.SIGMA), events.get(0)[1]);
        assertEquals("1.0", ((ToolStateEvent) events.get(0)[0]).getToolInfo(Type.Sigma).getVersion());
        assertEquals(Set.of(ToolStateEventFilter.SIGMA, ToolStateEventFilter.BLACK_DUCK), events.get(1)[1]);
        assertTrue(tools.isToolInstalled(Type.Sigma) && tools.isToolInstalled(Type.Blackduck));
        // Bridge was never mentioned and Coverity never had a version, so neither counts as
        // installed.
        assertFalse(tools.isToolInstalled(Type.Coverity) || tools.isToolInstalled(Type.Bridge));
        assertEquals("1.1", tools.getToolInfo(Type.Sigma).getSuggestedVersion());
    }
}
