/*
 * Implements RegistrationService over one future stub of the license gRPC service. Every method
 * except requestTrial forwards its request unchanged and returns the stub's future.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.CheckLicenseRequest;
import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.controller.services.GetEntitlementsRequest;
import com.solnotix.controller.services.GetEntitlementsResponse;
import com.solnotix.controller.services.GetRegistrationInfoRequest;
import com.solnotix.controller.services.ImportCSSELicenseRequest;
import com.solnotix.controller.services.ImportCSSELicenseResponse;
import com.solnotix.controller.services.LicenseServiceGrpc;
import com.solnotix.controller.services.RegistrationInfo;
import com.solnotix.controller.services.ResendTrialEmailRequest;
import com.solnotix.controller.services.ResendTrialEmailResponse;
import com.solnotix.controller.services.TrialRequest;
import com.solnotix.controller.services.TrialResponse;
import com.google.common.util.concurrent.ListenableFuture;

import vendor.io.grpc.ManagedChannel;

public class RegistrationServiceClient implements RegistrationService {
  /**
   * Stub created from the license service, so all registration calls here go through that service.
   */
  private final LicenseServiceGrpc.LicenseServiceFutureStub futureStub;

  RegistrationServiceClient(ManagedChannel channel) {
    this.futureStub = LicenseServiceGrpc.newFutureStub(channel);
  }

  @Override
  public ListenableFuture<TrialResponse> requestTrial(RegistrationInfo information) {
    // This wraps the caller's info in a new TrialRequest whose only field set is info.
    return futureStub.requestTrial(TrialRequest.newBuilder().setInfo(information).build());
  }

  @Override
  public ListenableFuture<RegistrationInfo> getRegistrationInfo(GetRegistrationInfoRequest info) {
    return futureStub.getRegistrationInfo(info);
  }

  @Override
  public ListenableFuture<ResendTrialEmailResponse> resendTrialEmail(
      ResendTrialEmailRequest request) {
    return futureStub.resendTrialEmail(request);
  }

  @Override
  public ListenableFuture<CheckLicenseResponse> checkLicense(CheckLicenseRequest request) {
    return futureStub.checkLicense(request);
  }

  @Override
  public ListenableFuture<ImportCSSELicenseResponse> importStandardEditionLicense(
      ImportCSSELicenseRequest importCSSELicenseRequest) {
    // Maps the standard-edition name onto the importCSSELicense RPC.
    return futureStub.importCSSELicense(importCSSELicenseRequest);
  }

  @Override
  public ListenableFuture<GetEntitlementsResponse> getEntitlementsRequest(
      GetEntitlementsRequest getEntitlementsRequest) {
    // The method named getEntitlementsRequest calls the getEntitlements RPC and returns the
    // response future, not a request.
    return futureStub.getEntitlements(getEntitlementsRequest);
  }
}
