package com.solnotix.stub.controller;

import com.solnotix.controller.services.control.ControlServiceGrpc;
import com.solnotix.controller.services.control.EchoRequest;
import com.solnotix.controller.services.control.EchoResponse;
import com.solnotix.controller.services.control.GetConfigRequest;
import com.solnotix.controller.services.control.GetConfigResponse;
import com.solnotix.controller.services.control.KillServerRequest;
import com.solnotix.controller.services.control.KillServerResponse;
import com.solnotix.controller.services.control.ShutdownServerRequest;
import com.solnotix.controller.services.control.ShutdownServerResponse;

import vendor.io.grpc.stub.StreamObserver;

/**
 * Stands in for the controller's ControlService: echo, the startup config, and stopping the server
 * (shutdownServer lets calls in flight finish, killServer cancels them).
 */
public class ControlService extends ControlServiceGrpc.ControlServiceImplBase {
  private final StubState state;

  public ControlService(StubState state) {
    this.state = state;
  }

  @Override
  public void echo(EchoRequest request, StreamObserver<EchoResponse> responseObserver) {
    responseObserver.onNext(EchoResponse.newBuilder().setMessage(request.getMessage()).build());
    responseObserver.onCompleted();
  }

  @Override
  public void getConfig(GetConfigRequest request, StreamObserver<GetConfigResponse> responseObserver) {
    responseObserver.onNext(GetConfigResponse.newBuilder().setConfig(state.getConfig()).build());
    responseObserver.onCompleted();
  }

  @Override
  public void shutdownServer(ShutdownServerRequest request, StreamObserver<ShutdownServerResponse> responseObserver) {
    responseObserver.onNext(ShutdownServerResponse.getDefaultInstance());
    responseObserver.onCompleted();
    state.stop(true);
  }

  @Override
  public void killServer(KillServerRequest request, StreamObserver<KillServerResponse> responseObserver) {
    responseObserver.onNext(KillServerResponse.getDefaultInstance());
    responseObserver.onCompleted();
    state.stop(false);
  }
}
