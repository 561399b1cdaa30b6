/*
 * Tags tool state events by tool, so a listener can subscribe to one tool, several, or all of
 * them.
 */
package com.solnotix.core.services.events.types.toolstate;

import com.solnotix.core.services.events.types.PluginEventFilter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * An event tagged with one tool reaches every listener whose filter set includes that tool.
 */
public enum ToolStateEventFilter implements PluginEventFilter {
  /**
   * ALL is built from every constant, so a new constant joins it without other edits; ALL itself
   * cannot be modified.
   */
  COVERITY,
  BLACK_DUCK,
  SIGMA;

  /**
   * Covers every constant, so a listener with ALL gets any tool event.
   */
  public static final Set<ToolStateEventFilter> ALL =
          Collections.unmodifiableSet(
                  EnumSet.allOf(ToolStateEventFilter.class));
}
