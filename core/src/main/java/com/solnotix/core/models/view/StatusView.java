/*
 * Declares the status panel with two tabs: the controller registers a tab-selection callback,
 * switches tabs and reaches each tab's view through its getter.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public interface StatusView extends View<Model> {
  void setOnNavigationPanelSelectionAction(@NotNull Consumer<StatusViewTabEnum> onNavigationPanelSelectionAction);

  void showNotificationsTabView();

  void showProductsTabView();

  NotificationsTabView getNotificationsTabView();

  ProductsTabView getProductsTabView();

  /**
   * The warning methods default to doing nothing.
   */
  default void hideWarningMessage() {

  }

  default void showWarningMessage() {

  }

  default void updateWarningMessage(ErrorStateEnum errorStateEnum) {

  }
}
