/*
 * Declares a row describing one tool: the controller sets its name, version, link and icon, and
 * toggles the visibility of each part and bold text.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.models.tools.ToolDetailsModel;

public interface ToolDetailsView extends View<ToolDetailsModel> {

  void setVersionVisibility(boolean isVisible);

  void setNotInstalledVisibility(boolean isVisible);

  void setIconVisibility(boolean isVisible);

  void setLinkVisibility(boolean isVisible);

  void setTextBoldness(boolean isBold);

  void setVersion(String version);

  void setToolName(String toolName);

  void setLink(String message, Runnable onLinkClicked);

  void setIcon();
}
