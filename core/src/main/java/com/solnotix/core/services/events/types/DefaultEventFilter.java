/*
 * Supplies one shared filter instance, so a listener registered with NO_FILTER matches events
 * raised with NO_FILTER.
 */
package com.solnotix.core.services.events.types;

import java.util.Set;

public class DefaultEventFilter implements PluginEventFilter {
    private static final DefaultEventFilter instance = new DefaultEventFilter();
    public static Set<DefaultEventFilter> NO_FILTER = Set.of(instance);
}
