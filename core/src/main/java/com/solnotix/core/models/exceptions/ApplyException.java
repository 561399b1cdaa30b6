/*
 * Checked exception that carries only a message and no cause.
 */
package com.solnotix.core.models.exceptions;

public class ApplyException extends Exception {
  public ApplyException(String message) {
    super(message);
  }
}
