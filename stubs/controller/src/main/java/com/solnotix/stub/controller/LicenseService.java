package com.solnotix.stub.controller;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.CheckLicenseRequest;
import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.controller.services.EntitlementInfo;
import com.solnotix.controller.services.GetEntitlementsRequest;
import com.solnotix.controller.services.GetEntitlementsResponse;
import com.solnotix.controller.services.GetRegistrationInfoRequest;
import com.solnotix.controller.services.ImportCSSELicenseRequest;
import com.solnotix.controller.services.ImportCSSELicenseResponse;
import com.solnotix.controller.services.LicenseServiceGrpc;
import com.solnotix.controller.services.ProductEntitlements;
import com.solnotix.controller.services.RegistrationInfo;
import com.solnotix.controller.services.ResendTrialEmailRequest;
import com.solnotix.controller.services.ResendTrialEmailResponse;
import com.solnotix.controller.services.ToolInformation;
import com.solnotix.controller.services.ToolStateInfo;
import com.solnotix.controller.services.TrialRequest;
import com.solnotix.controller.services.TrialResponse;
import com.solnotix.controller.services.config.TestServerConnectionResponse;

import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.error;
import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's LicenseService, which always refuses: no licence, nothing entitled
 * or registered, trials and licence imports refused. Only the entitlements' tool information is real:
 * the engines recorded by the tool service and the servers signed in to.
 */
public class LicenseService extends LicenseServiceGrpc.LicenseServiceImplBase {
  private static final String REFUSED = "The stand-in controller has no licence service: trials and licences are not available.";
  private static final CheckLicenseResponse NO_LICENSE =
      CheckLicenseResponse.newBuilder().setState(CheckLicenseResponse.LicenseState.NoLicense).build();
  private final StubState state;

  public LicenseService(StubState state) {
    this.state = state;
  }

  @Override
  public void requestTrial(TrialRequest request, StreamObserver<TrialResponse> responseObserver) {
    reply(responseObserver, TrialResponse.newBuilder().setError(error(REFUSED)).build());
  }

  @Override
  public void getRegistrationInfo(GetRegistrationInfoRequest request, StreamObserver<RegistrationInfo> responseObserver) {
    reply(responseObserver, RegistrationInfo.getDefaultInstance());
  }

  @Override
  public void resendTrialEmail(ResendTrialEmailRequest request, StreamObserver<ResendTrialEmailResponse> responseObserver) {
    reply(responseObserver, ResendTrialEmailResponse.getDefaultInstance());
  }

  @Override
  public void checkLicense(CheckLicenseRequest request, StreamObserver<CheckLicenseResponse> responseObserver) {
    reply(responseObserver, NO_LICENSE);
  }

  @Override
  public void importCSSELicense(ImportCSSELicenseRequest request, StreamObserver<ImportCSSELicenseResponse> responseObserver) {
    reply(responseObserver, ImportCSSELicenseResponse.newBuilder().setMessage(REFUSED).build());
  }

  @Override
  public void getEntitlements(GetEntitlementsRequest request, StreamObserver<GetEntitlementsResponse> responseObserver) {
    reply(responseObserver, GetEntitlementsResponse.newBuilder()
        .setProducts(ProductEntitlements.newBuilder().setSolnoTixStandardEditionEntitlement(ProductEntitlements.Product.newBuilder()
            .setEntitlementInfo(EntitlementInfo.newBuilder().setLicense(NO_LICENSE))))
        .setTools(ToolInformation.newBuilder()
            .setCoverityInfo(toolState(LicensedToolsConfig.Type.Coverity, ServerType.CoverityOnPolaris, ServerType.CoverityConnect))
            .setSigmaInfo(toolState(LicensedToolsConfig.Type.Sigma, ServerType.Polaris))
            .setBlackDuckInfo(toolState(LicensedToolsConfig.Type.Blackduck, ServerType.BlackDuckHub)))
        .build());
  }

  private ToolStateInfo toolState(LicensedToolsConfig.Type type, ServerType... serverTypes) {
    ToolStateInfo.Builder info = ToolStateInfo.newBuilder();
    ToolService.active(state, type).ifPresent(info::setTool);
    ConfigurationService.activeServer(state, serverTypes).ifPresent(server -> info.setServer(server)
        .setServerConnectionState(ToolStateInfo.ServerConnectionState.newBuilder()
            .setServerConnectionStatus(TestServerConnectionResponse.Status.Success)));
    return info.build();
  }
}
