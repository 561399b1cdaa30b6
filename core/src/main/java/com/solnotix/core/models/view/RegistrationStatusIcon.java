/*
 * Enumerates the icon shown beside a registration status, with None for no icon;
 * StandardEditionRegistrationDialog.setStatus takes it.
 */
package com.solnotix.core.models.view;

public enum RegistrationStatusIcon {
  None,
  Spinner,
  Success,
  Error
}
