package com.solnotix.stub.controller;

import com.solnotix.controller.services.control.ControlServiceGrpc;
import com.solnotix.controller.services.control.EchoRequest;
import com.solnotix.controller.services.control.EchoResponse;
import com.solnotix.controller.services.control.KillServerRequest;
import com.solnotix.controller.services.control.KillServerResponse;

import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's ControlService: echo, and killServer, which stops the server.
 */
public class ControlService extends ControlServiceGrpc.ControlServiceImplBase {
  private final StubState state;

  public ControlService(StubState state) {
    this.state = state;
  }

  @Override
  public void echo(EchoRequest request, StreamObserver<EchoResponse> responseObserver) {
    reply(responseObserver, EchoResponse.newBuilder().setMessage(request.getMessage()).build());
  }

  @Override
  public void killServer(KillServerRequest request, StreamObserver<KillServerResponse> responseObserver) {
    reply(responseObserver, KillServerResponse.getDefaultInstance());
    state.stop();
  }
}
