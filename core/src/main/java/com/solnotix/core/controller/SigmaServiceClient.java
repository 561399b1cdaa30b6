/*
 * Implements SigmaService with a future stub of the SigmaReporting gRPC service.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.v1.services.analysis.GetLogRequest;
import com.solnotix.controller.v1.services.analysis.GetLogResponse;
import com.solnotix.controller.v1.services.analysis.SigmaReportingServiceGrpc;
import com.google.common.util.concurrent.ListenableFuture;

import vendor.io.grpc.ManagedChannel;

public class SigmaServiceClient implements SigmaService {
  private final SigmaReportingServiceGrpc.SigmaReportingServiceFutureStub futureStub;

  SigmaServiceClient(ManagedChannel channel) {
    this.futureStub = SigmaReportingServiceGrpc.newFutureStub(channel);
  }

  @Override
  public ListenableFuture<GetLogResponse> GetLogFile(AnalysisContext.Id contextId) {
    // Builds a GetLogRequest holding only the context id, so callers never construct the request
    // message themselves.
    return futureStub.getLogFile(GetLogRequest.newBuilder().setContextId(contextId).build());
  }
}
