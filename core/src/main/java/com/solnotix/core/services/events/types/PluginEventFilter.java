/*
 * Marker with no members for the values that listeners and events are matched on.
 */
package com.solnotix.core.services.events.types;

public interface PluginEventFilter {

}
