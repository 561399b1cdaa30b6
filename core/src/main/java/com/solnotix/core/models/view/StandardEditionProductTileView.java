/*
 * Extends the product tile for the standard edition. The controller registers one Runnable per
 * link or button, sets label texts, and redraws the tile through updateTileWhileLoading,
 * updateTile or onLicenseChanged.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.models.license.StandardEditionLicense;

public interface StandardEditionProductTileView extends ProductTileView {
  void setOnRefreshLicenseLinkClicked(Runnable refreshLicenseAction);

  void setOnContactSalesLinkClicked(Runnable contactSalesAction);

  void setOnIntroductionLinkClicked(Runnable introductionAction);

  void setOnAddLicenseLinkClicked(Runnable productAndLicensesAction);

  void setCodeAnalysisLabelText(String text);

  void setOpenSourceAnalysisLabelText(String text);

  void setLaunchTrialAction(Runnable launchTrialAction);

  void setOnOpenEmailVerificationPopOverClicked(Runnable openEmailVerificationPopOverAction);

  /**
   * There are two separate open-details hooks, one for the notification and one for the popover.
   */
  void setOnOpenDetailsClickedNotification(Runnable openDetailsAction);

  void updateTileWhileLoading();

  void updateTile(ProductTileModel model);

  void onLicenseChanged(StandardEditionLicense selectedLicense, String licenseServerPath, boolean loading);

  void setOnOpenDetailsClickedPopover(Runnable openDetailsAction);
}
