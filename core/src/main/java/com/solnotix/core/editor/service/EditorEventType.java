/*
 * Kinds of editor event that an EditorEvent can report.
 */
package com.solnotix.core.editor.service;

public enum EditorEventType {
  FILE_OPENED,
  FILE_CLOSED,
  FILE_SELECTED
}
