/*
 * Connects a telemetry preference view to the stored setting and to the telemetry service. At
 * construction it wires the toggle handler and loads the user configuration, which sets the view's
 * initial state. Toggles are forwarded to TelemetryService.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.TelemetryPreferenceView;
import com.solnotix.core.services.ConfigurationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.TelemetryService;
import com.solnotix.core.services.view.AbstractViewPresenter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TelemetryPreferencesViewPresenter extends AbstractViewPresenter<TelemetryPreferenceView, Model>
{
	public TelemetryPreferencesViewPresenter(@NotNull ServiceProvider serviceProvider,
		@Nullable TelemetryPreferenceView view, @Nullable Model model)
	{
		super(serviceProvider, view, model);

		getView().ifPresent(v -> {
			v.setOnTelemetryEnablementToggled(this::handleEnablementToggled);
			// The configuration arrives through a callback. If it is null, the view's telemetry
			// control keeps whatever state it already had.
			getServiceProvider().getService(ConfigurationService.class)
				.getUserConfigurationAndHandleResponse(userConfig -> {
					if (userConfig != null) {
						boolean isTelemetryEnabled = userConfig.getTelemetryConfig().getTelemetryEnabled()
							.getValue();
						v.doUpdateTelemetryEnablementUI(isTelemetryEnabled);
					}
				});
		});
	}

	private void handleEnablementToggled(boolean enable)
	{
		// Forwards the toggle straight to TelemetryService without changing the view, because the
		// view's control already reflects the user's choice.
		getServiceProvider().getService(TelemetryService.class).updateTelemetryEnablement(enable);
	}
}
