/*
 * Email verification popover contract. The controller registers four `Runnable` callbacks and
 * pushes resend results, license state and the email address into the view. The `on`-methods are
 * the view's close, resend, refresh and retrieve-email entry points.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.services.CheckLicenseResponse;

public interface EmailVerificationPopoverView extends PopoverView<EmailVerificationModel> {
	void setOnContactSupportClicked(Runnable runnable);
	void setOnResendTrialEmailAction(Runnable runnable);
	void setOnRefreshLicenseStatusAction(Runnable runnable);
	void setOnRetrieveEmailAction(Runnable runnable);

	void updateResendTrialEmailStatusUI(boolean success, String message);
	void updateVerificationStatusUI(CheckLicenseResponse.LicenseState state);
	void updateEmail(String email);

	void onCloseButtonClicked();
	void onResendTrialEmailButtonClicked();
	void onRefreshLicenseStatusButtonClicked();
	void onRetrieveEmailAction();
}
