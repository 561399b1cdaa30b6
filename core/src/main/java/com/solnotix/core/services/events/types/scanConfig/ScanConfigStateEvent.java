package com.solnotix.core.services.events.types.scanConfig;

import com.solnotix.core.services.events.PluginEvent;

/**
 * Has no payload. The filter set tells listeners what changed in the scan configurations.
 */
public class ScanConfigStateEvent implements PluginEvent {
}
