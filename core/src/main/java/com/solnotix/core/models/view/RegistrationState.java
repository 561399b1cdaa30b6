/*
 * Enumerates the four states a registration can be in, as plain constants with no data.
 */
package com.solnotix.core.models.view;

public enum RegistrationState {
  Unregistered,
  Registering,
  Registered,
  Failed

}
