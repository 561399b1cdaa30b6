/*
 * Declares a warning message area whose content arrives as a pair of strings plus a first-time
 * flag, and which reports hyperlink clicks through a string callback.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

public interface WarningMessageView extends View<Model> {
  void updateContent(Pair<String, String> message, boolean isFirstTimeConfigured);
  void onHyperLinkClicked(Consumer<String> onLinkClicked);
}
