/*
 * Declares the telemetry preference view: the view reports toggles through a callback, and an
 * update call reflects the enabled state.
 */
package com.solnotix.core.models.view;

import java.util.function.Consumer;

public interface TelemetryPreferenceView extends View<Model> {

  void doUpdateTelemetryEnablementUI(boolean enableTelemetry);

  void setOnTelemetryEnablementToggled(Consumer<Boolean> telemetryEnablementToggledAction);
}
