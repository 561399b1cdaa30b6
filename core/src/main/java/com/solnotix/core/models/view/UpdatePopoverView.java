/*
 * Declares an update popover with a title, details text and a Runnable run by its update action.
 */
package com.solnotix.core.models.view;

public interface UpdatePopoverView extends PopoverView<Model> {
  void setUpdateAction(Runnable action);

  void setTitle(String title);

  void setDetails(String details);
}
