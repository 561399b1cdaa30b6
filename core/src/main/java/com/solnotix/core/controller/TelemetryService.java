/*
 * Declares asynchronous telemetry calls for tracking an event with its data entries and for
 * updating the telemetry configuration.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.telemetry.TrackRequest;
import com.solnotix.controller.services.telemetry.TrackResponse;
import com.solnotix.controller.services.telemetry.UpdateTelemetryConfigRequest;
import com.solnotix.controller.services.telemetry.UpdateTelemetryConfigResponse;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public interface TelemetryService {

  /**
   * Takes the event and its data list as separate arguments instead of a whole TrackRequest
   * message.
   */
  ListenableFuture<TrackResponse> track(
      TrackRequest.Event event,
      List<TrackRequest.Data> data);

  ListenableFuture<UpdateTelemetryConfigResponse> updateTelemetryConfig(
      UpdateTelemetryConfigRequest request);
}
