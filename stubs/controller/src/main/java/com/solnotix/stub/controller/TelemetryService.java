package com.solnotix.stub.controller;

import com.solnotix.controller.UserConfig;
import com.solnotix.controller.services.telemetry.TelemetryGrpc;
import com.solnotix.controller.services.telemetry.TrackRequest;
import com.solnotix.controller.services.telemetry.TrackResponse;
import com.solnotix.controller.services.telemetry.UpdateTelemetryConfigRequest;
import com.solnotix.controller.services.telemetry.UpdateTelemetryConfigResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.stream.Collectors;

import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's Telemetry service: while the stored choice is "enabled", events are
 * appended to telemetry.log under the working directory; nothing is sent anywhere.
 */
public class TelemetryService extends TelemetryGrpc.TelemetryImplBase {
  private final StubState state;

  public TelemetryService(StubState state) {
    this.state = state;
  }

  @Override
  public void track(TrackRequest request, StreamObserver<TrackResponse> responseObserver) {
    if (StubStore.userConfig(state).getTelemetryConfig().getTelemetryEnabled().getValue()) {
      String line = Instant.now() + " " + request.getEvent() + request.getDataList().stream()
          .map(d -> " " + d.getKey() + "=" + d.getValue()).collect(Collectors.joining()) + System.lineSeparator();
      try {
        Files.write(state.file("telemetry.log"), line.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    reply(responseObserver, TrackResponse.getDefaultInstance());
  }

  @Override
  public void updateTelemetryConfig(UpdateTelemetryConfigRequest request,
                                    StreamObserver<UpdateTelemetryConfigResponse> responseObserver) {
    StubStore.update(state.file(StubStore.USER_CONFIG), UserConfig.getDefaultInstance(),
        config -> config.toBuilder().setTelemetryConfig(request.getTelemetryConfig()).build());
    StubState.LOG.info("Telemetry enabled: " + request.getTelemetryConfig().getTelemetryEnabled().getValue());
    reply(responseObserver, UpdateTelemetryConfigResponse.getDefaultInstance());
  }
}
