/*
 * Sends telemetry events through the controller's telemetry client, attaching plug-in, Java, IDE
 * and IDE version datapoints to each event, and writes the user's telemetry-enabled setting. The
 * constructor subscribes initialize to startup. On startup, initialize shows a popup when the
 * setting is unset and tracks a Startup event. When ControllerClientService offers no telemetry
 * client, track and updateTelemetryEnablement send nothing. Subclasses supply the IDE name and
 * version.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.BoolValue;
import com.solnotix.controller.TelemetryConfig;
import com.solnotix.controller.services.telemetry.TrackRequest;
import com.solnotix.controller.services.telemetry.UpdateTelemetryConfigRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.ConfigurationService;
import com.solnotix.core.services.NotificationPopupService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.TelemetryService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTelemetryService extends ProviderBase implements TelemetryService {
    private static final CSLogger logger = Logger.getLogger(AbstractTelemetryService.class.getName());

    public AbstractTelemetryService(final ServiceProvider serviceProvider) {
        super(serviceProvider);

        // StartupService must be resolvable at construction, because getService throws when no
        // implementation exists.
        StartupService startupService = serviceProvider.getService(StartupService.class);
        startupService.subscribeStartupListener(this::initialize);
    }

    private void initialize() {
        getServiceProvider().getService(ConfigurationService.class).getUserConfigurationAndHandleResponse(userConfig -> {
            // The popup appears only when a config arrived but lacks a telemetry config or its
            // enabled flag; a null config shows nothing.
            if(userConfig != null && (!userConfig.hasTelemetryConfig() || !userConfig.getTelemetryConfig().hasTelemetryEnabled()))
                this.showTelemetryEnablementUnsetMessage();
        });

        // The Startup event is tracked whatever the config check finds.
        track(TrackRequest.Event.Startup);
    }

    @Override
    public void showTelemetryEnablementUnsetMessage() {
        getServiceProvider().getService(NotificationPopupService.class).showTelemetryEnablementUnsetPopup();
    }

    @Override
    public void track(TrackRequest.Event event) {
        track(event, ImmutableList.of());
    }

    @Override
    public void track(TrackRequest.Event event, List<TrackRequest.Data> data) {
        // Each call builds a fresh list, so appending caller data changes no shared state; the
        // defaults come first. For example, track(Startup) sends four datapoints.
        List<TrackRequest.Data> toTrack = getDefaultDataToTrack();
        toTrack.addAll(data);

        // The default data is built and logged even when no telemetry client is present.
        getControllerTelemetryService().ifPresent(ts -> {
            ts.track(event, toTrack);
        });
    }

    @Override
    public void updateTelemetryEnablement(boolean enable) {
        getServiceProvider().getService(ConfigurationService.class).getUserConfigurationAndHandleResponse(userConfig -> {
            TelemetryConfig originalTelemetryConfig;
            if(userConfig != null) {
                originalTelemetryConfig = userConfig.getTelemetryConfig();
            } else {
                // With no user config, the update starts from the default TelemetryConfig, so only
                // the enabled flag is set.
                originalTelemetryConfig = TelemetryConfig.getDefaultInstance();
            }

            // A BoolValue wrapper gives presence, which lets initialize tell an unset flag apart
            // from false.
            BoolValue telemetryEnabled = BoolValue.newBuilder().setValue(enable).build();
            TelemetryConfig updatedTelemetryConfig = originalTelemetryConfig.toBuilder().setTelemetryEnabled(telemetryEnabled).build();
            UpdateTelemetryConfigRequest request = UpdateTelemetryConfigRequest.newBuilder().setTelemetryConfig(updatedTelemetryConfig).build();

            getControllerTelemetryService().ifPresent(ts -> {
                // The request runs on a background thread, and an error response is only logged,
                // so the caller is never told the outcome.
                Fluent.beginOnBackgroundThread()
                        .thenAsync(none -> ts.updateTelemetryConfig(request))
                        .thenAsync(response -> {
                            if (response.hasError()) {
                                logger.warn("Error updating telemetry enablement: " + response.getError().getMessage());
                            }

                            return Futures.immediateVoidFuture();
                        });
            });
        });
    }

    @NotNull
    private TrackRequest.Data getPluginVersionData() {
        return TelemetryService.newDatapoint(TrackRequest.Data.Key.PluginVersion, getServiceProvider().getService(PluginStateService.class).getCurrentPluginVersionNumber());
    }

    @NotNull
    private TrackRequest.Data getJavaVersionData() {
        return TelemetryService.newDatapoint(TrackRequest.Data.Key.JavaVersion, System.getProperty("java.version"));
    }

    @NotNull
    private TrackRequest.Data getIDEData() {
        return TelemetryService.newDatapoint(TrackRequest.Data.Key.IDE, this.getIDEName());
    }

    @NotNull
    private TrackRequest.Data getIDEVersionData() {
        return TelemetryService.newDatapoint(TrackRequest.Data.Key.IDEVersion, this.getIDEVersion());
    }

    private List<TrackRequest.Data> getDefaultDataToTrack() {
        List<TrackRequest.Data> pluginVersion = new ArrayList<>();
        pluginVersion.add(getPluginVersionData());
        pluginVersion.add(getJavaVersionData());
        TrackRequest.Data ideData = getIDEData();
        TrackRequest.Data ideVersionData = getIDEVersionData();
        pluginVersion.add(ideData);
        pluginVersion.add(ideVersionData);

        // Logged on every tracked event.
        logger.info("IDE: " + ideData.getValue() + ", Version: " + ideVersionData.getValue());

        return pluginVersion;
    }

    /**
     * The fully qualified name distinguishes the controller client from the TelemetryService
     * interface this class implements.
     */
    private Optional<com.solnotix.core.controller.TelemetryService> getControllerTelemetryService() {
        return getServiceProvider().getService(ControllerClientService.class).getTelemetryService();
    }

    @Override
    public abstract String getIDEName();

    protected abstract String getIDEVersion();
}
