/*
 * Declares the dialog that warns about an untrusted certificate. The controller fills its title,
 * header, description, error, details and location sections, registers accept and reject actions,
 * then shows it.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.NotificationMessage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface WarnUntrustedCertificateDialog extends View<Model> {

  void updateDialogTitle(String title);

  void updateHeaderSection(String header);

  void updateDescriptionSection(String description);

  void updateErrorSection(String unknownError);

  void updateDetailsSection(List<NotificationMessage.AdditionalContent> additionalContents);

  void updateLocationSection(String location);

  void showDialog();

  void setOnAcceptButtonClicked(@NotNull Runnable acceptAction);

  void setOnRejectButtonClicked(@NotNull Runnable rejectAction);
}
