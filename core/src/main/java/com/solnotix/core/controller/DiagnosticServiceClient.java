/*
 * Implements DiagnosticService by passing each request unchanged to a gRPC future stub.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.CollectLogsRequest;
import com.solnotix.controller.CollectLogsResponse;
import com.solnotix.controller.DiagnosticServiceGrpc;
import com.google.common.util.concurrent.ListenableFuture;

import vendor.io.grpc.ManagedChannel;

public class DiagnosticServiceClient implements DiagnosticService {

  private final DiagnosticServiceGrpc.DiagnosticServiceFutureStub asyncStub;

  /**
   * Only code in this package can construct it; ControllerGrpcClient does so with its shared
   * channel.
   */
  DiagnosticServiceClient(ManagedChannel channel) {
    this.asyncStub = DiagnosticServiceGrpc.newFutureStub(channel);
  }

  @Override
  public ListenableFuture<CollectLogsResponse> collectLogs(CollectLogsRequest request) {
    return asyncStub.collectLogs(request);
  }
}
