/*
 * Holds one shared string code; the private constructor blocks instantiation.
 */
package com.solnotix.core.controller;

public class ControllerConstants {
  public static final String CONTEXT_SYNC_REQUIRED_CODE = "context.sync.required";

  private ControllerConstants() {}
}
