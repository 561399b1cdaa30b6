package com.solnotix.stub.controller;

import java.util.List;

import vendor.io.grpc.BindableService;

/**
 * Stands in for the controller's service registry: the gRPC services served, one class each, all
 * sharing one {@link StubState}.
 */
final class StubServices {

  private StubServices() {
  }

  static List<BindableService> all(StubState state) {
    return List.of(
        new ControlService(state),
        new ConfigurationService(state),
        new UserService(state),
        new TelemetryService(state),
        new DiagnosticService(state),
        new LicenseService(state),
        new ToolService(state),
        new AnalysisService(state),
        new IssuesService(state),
        new LegacyIssuesService(state));
  }
}
