/*
 * Sends telemetry calls to a gRPC Telemetry service through a future stub built once from the
 * given channel, so each call returns at once with a ListenableFuture for the response. track
 * builds a TrackRequest from an event and its data entries, added in list order;
 * updateTelemetryConfig forwards a request the caller has already built, unchanged.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.telemetry.TelemetryGrpc;
import com.solnotix.controller.services.telemetry.TrackRequest;
import com.solnotix.controller.services.telemetry.TrackResponse;
import com.solnotix.controller.services.telemetry.UpdateTelemetryConfigRequest;
import com.solnotix.controller.services.telemetry.UpdateTelemetryConfigResponse;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import vendor.io.grpc.ManagedChannel;

public class TelemetryServiceClient implements TelemetryService{

  private final TelemetryGrpc.TelemetryFutureStub asyncStub;

  TelemetryServiceClient(ManagedChannel channel) {
    asyncStub = TelemetryGrpc.newFutureStub(channel);
  }

  @Override
  public ListenableFuture<TrackResponse> track(TrackRequest.Event event, List<TrackRequest.Data> data) {
    TrackRequest trackRequest = TrackRequest.newBuilder().setEvent(event).addAllData(data).build();
    return asyncStub.track(trackRequest);
  }

  @Override
  public ListenableFuture<UpdateTelemetryConfigResponse> updateTelemetryConfig(UpdateTelemetryConfigRequest updateTelemetryConfigRequest) {
    return asyncStub.updateTelemetryConfig(updateTelemetryConfigRequest);
  }
}
