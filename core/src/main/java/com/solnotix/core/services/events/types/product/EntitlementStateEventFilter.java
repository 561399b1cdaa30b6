/*
 * Names the products that an entitlement event or listener can be filtered by, grouped into
 * unmodifiable feature sets. STANDARD_EDITION belongs to both feature sets, so an event raised
 * with just that constant reaches listeners registered for SAST_FEATURE and for SCA_FEATURE.
 */
package com.solnotix.core.services.events.types.product;

import com.solnotix.core.services.events.types.PluginEventFilter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum EntitlementStateEventFilter implements PluginEventFilter {
  COVERITY,
  BLACK_DUCK,
  POLARIS,
  STANDARD_EDITION;

  public static final Set<EntitlementStateEventFilter> SAST_FEATURE =
          Collections.unmodifiableSet(
                  EnumSet.of(
                          COVERITY, STANDARD_EDITION, POLARIS
                  )
          );

  public static final Set<EntitlementStateEventFilter> SCA_FEATURE =
          Collections.unmodifiableSet(
                  EnumSet.of(
                          BLACK_DUCK, STANDARD_EDITION
                  )
          );

  /**
   * Holds all four constants, so it overlaps every non-empty set of this filter type.
   */
  public static final Set<EntitlementStateEventFilter> ALL_PRODUCTS =
          Collections.unmodifiableSet(
                  EnumSet.of(
                          COVERITY, BLACK_DUCK, STANDARD_EDITION, POLARIS
                  )
          );
}
