/*
 * Names three license outcomes to filter on. ALL holds every constant, so a listener registered
 * with it matches any event raised with a non-empty license filter set.
 */
package com.solnotix.core.services.events.types.license;

import com.solnotix.core.services.events.types.PluginEventFilter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum LicenseStateEventFilter implements PluginEventFilter {
  SUCCESSFUL_STANDARD_EDITION_REGISTRATION,
  CONTROLLER_LICENSE_MESSAGE,
  VALID_STANDARD_EDITION_LICENSE_IMPORTED;

  public static final Set<LicenseStateEventFilter> ALL =
          Collections.unmodifiableSet(
                  EnumSet.allOf(LicenseStateEventFilter.class));
}
