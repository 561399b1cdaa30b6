/*
 * Carries no data; the event and the filter set it is raised with make up the whole signal.
 */
package com.solnotix.core.services.events.types.license;

import com.solnotix.core.services.events.PluginEvent;

public class LicenseStateEvent implements PluginEvent {
}
