/*
 * Declares the working directory view. The controller registers callbacks for selection, a
 * successful change and continue, each receiving a directory path, and reports status through
 * updateDirectoryStatusUI.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public interface WorkingDirectoryView extends View<WorkingDirectoryModel> {
  void setOnDirectorySuccessfullyChanged(Consumer<String> directoryAction);

  void setOnDirectorySelected(Consumer<String> directoryAction);

  void setOnContinueClicked(Consumer<String> directoryAction);

  void updateDirectoryStatusUI(boolean success, String directoryPath);

  void onBrowseButtonClicked();

  void onControllerStarted();

  /**
   * May return null, so callers must check the result.
   */
  @Nullable
  String selectDirectoryFromDialog();

}
