/*
 * The one filter value, marking that the scan configuration list changed.
 */
package com.solnotix.core.services.events.types.scanConfig;

import com.solnotix.core.services.events.types.PluginEventFilter;

public enum ScanConfigStateEventFilter implements PluginEventFilter {
  LIST_CHANGED
}
