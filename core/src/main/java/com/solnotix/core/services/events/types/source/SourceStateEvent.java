package com.solnotix.core.services.events.types.source;

import com.solnotix.core.services.events.PluginEvent;

/**
 * Has no payload. The filter set tells listeners whether the source list or the active source changed.
 */
public class SourceStateEvent implements PluginEvent {
}
