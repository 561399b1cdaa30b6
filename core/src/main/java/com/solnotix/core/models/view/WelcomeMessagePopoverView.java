/*
 * Declares the welcome popover. Apart from setTitleText, every method registers a non-null
 * Runnable for one quick tour, documentation or product link.
 */
package com.solnotix.core.models.view;

import org.jetbrains.annotations.NotNull;

public interface WelcomeMessagePopoverView extends PopoverView<Model> {

  void setOnPolarisQuickTourClicked(@NotNull Runnable buttonClickedAction);

  void setOnSolnoTixQuickTourLinkClicked(@NotNull Runnable linkClickedAction);

  void setOnCoverityQuickTourLinkClicked(@NotNull Runnable linkClickedAction);

  void setOnBlackDuckQuickTourClicked(@NotNull Runnable buttonClickedAction);

  void setOnManualScansDocLinkClicked(@NotNull Runnable linkClickedAction);

  void setOnDocumentationLinkClicked(@NotNull Runnable linkClickedAction);

  void setOnSBOMEmailRequestClicked(@NotNull Runnable linkClickedAction);

  void setOnProductsAndLicensesLinkClicked(@NotNull Runnable linkClickedAction);

  void setOnPolarisProductLinkClicked(@NotNull Runnable linkClickedAction);

  void setOnCoverityProductLinkClicked(@NotNull Runnable linkClickedAction);

  void setOnBlackDuckSCAProductLinkClicked(@NotNull Runnable linkClickedAction);

  void setOnSRMProductLinkClicked(@NotNull Runnable linkClickedAction);

  void setOnCSSEProductLinkClicked(@NotNull Runnable linkClickedAction);

  /**
   * The only method that pushes content rather than wiring a click; the title must not be null.
   */
  void setTitleText(@NotNull String title);
}
