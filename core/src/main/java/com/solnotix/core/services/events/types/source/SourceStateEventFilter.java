/*
 * Values a source listener picks from; a listener's filter set may hold one or both.
 */
package com.solnotix.core.services.events.types.source;

import com.solnotix.core.services.events.types.PluginEventFilter;

public enum SourceStateEventFilter implements PluginEventFilter {
  LIST_CHANGED,
  ACTIVE_CHANGED
}
