/*
 * Names the two status panel tabs, each with a display name.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.utils.Messages;

public enum StatusViewTabEnum {
  /**
   * Each name is fetched once, when the enum is initialized, and reused afterwards.
   */
  NOTIFICATIONS(Messages.getMessage(("StatusViewTabEnumNotifications"))),
  PRODUCTS(Messages.getMessage(("StatusViewTabEnumProducts")));

  private final String componentName;

  StatusViewTabEnum(String componentName) {
    this.componentName = componentName;
  }

  public String getComponentName() {
    return componentName;
  }

}
