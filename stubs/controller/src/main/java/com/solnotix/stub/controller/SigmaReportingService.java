package com.solnotix.stub.controller;

import com.solnotix.controller.v1.services.analysis.GetLogRequest;
import com.solnotix.controller.v1.services.analysis.GetLogResponse;
import com.solnotix.controller.v1.services.analysis.SigmaReportingServiceGrpc;

import vendor.io.grpc.stub.StreamObserver;

/**
 * Stands in for the controller's Sigma reporting service. The log of each scan is written under the
 * working dir and named in its FileScanInfo (scan_log_info); GetLogResponse carries no field, so the
 * answer is empty.
 */
public class SigmaReportingService extends SigmaReportingServiceGrpc.SigmaReportingServiceImplBase {

  public SigmaReportingService(StubState state) {
  }

  @Override
  public void getLogFile(GetLogRequest request, StreamObserver<GetLogResponse> observer) {
    observer.onNext(GetLogResponse.getDefaultInstance());
    observer.onCompleted();
  }
}
