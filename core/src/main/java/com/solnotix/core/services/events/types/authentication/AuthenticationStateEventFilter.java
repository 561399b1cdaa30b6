/*
 * Names the four server kinds that an authentication event or listener can be filtered by, plus
 * fixed groupings of them held as unmodifiable EnumSet views. Each three-member group leaves one
 * kind out: the team view group excludes BLACK_DUCK, while the entitlement and local view scan
 * groups both exclude SOFTWARE_RISK_MANAGER.
 */
package com.solnotix.core.services.events.types.authentication;

import com.solnotix.core.services.events.types.PluginEventFilter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum AuthenticationStateEventFilter implements PluginEventFilter {
  COVERITY,
  BLACK_DUCK,
  POLARIS,
  SOFTWARE_RISK_MANAGER;

  public static final Set<AuthenticationStateEventFilter> TEAM_VIEW_SERVERS =
          Collections.unmodifiableSet(
                  EnumSet.of(
                          POLARIS, SOFTWARE_RISK_MANAGER, COVERITY
                  )
          );

  public static final Set<AuthenticationStateEventFilter> ENTITLEMENT_SERVERS =
          Collections.unmodifiableSet(
                  EnumSet.of(
                          COVERITY, BLACK_DUCK, POLARIS
                  )
          );

  public static final Set<AuthenticationStateEventFilter> LOCAL_VIEW_SCAN_SERVERS =
          Collections.unmodifiableSet(
                  EnumSet.of(
                          POLARIS, COVERITY, BLACK_DUCK
                  )
          );

  /**
   * A listener registered with this empty set is never matched by any event.
   */
  public static final Set<AuthenticationStateEventFilter> NONE =
          Collections.emptySet();
}
