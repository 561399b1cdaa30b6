/*
 * Declares the registration dialog. The controller registers a callback that receives the entered
 * RegistrationFields, then drives the status icon and text, button enablement, visibility and
 * label, field enablement and display.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public interface StandardEditionRegistrationDialog extends View<Model> {
  void setButtonAction(Consumer<RegistrationFields> registrationFieldsAction);

  void setStatus(RegistrationStatusIcon statusIcon, String status);

  void setRegistrationButtonEnablement(boolean isEnabled);

  void setRegistrationButtonVisibility(boolean isVisible);

  void setCloseButtonText(String message);

  void setFieldsEnablement(boolean enablement);

  void showDialog();

  void setOnLicenseAgreementClicked(@NotNull Runnable onLicenseAgreementLinkClickedAction);
}
