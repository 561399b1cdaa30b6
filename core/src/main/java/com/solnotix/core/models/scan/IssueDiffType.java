/*
 * Chooses whether all issues, only new ones, or only absent ones are shown.
 */
package com.solnotix.core.models.scan;

public enum IssueDiffType {
  ALL,
  NEW,
  ABSENT
}
