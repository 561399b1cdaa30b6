/*
 * Records one editor event of a given type, with optional old and new file values.
 */
package com.solnotix.core.editor.service;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record EditorEvent(@NotNull EditorEventType eventType, @Nullable String oldFile, @Nullable String newFile) {
}
