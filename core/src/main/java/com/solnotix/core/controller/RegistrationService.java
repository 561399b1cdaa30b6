/*
 * Declares the asynchronous license and registration calls: requesting a trial, reading
 * registration info, resending the trial email, checking and importing a license, and reading
 * entitlements. Each call returns a ListenableFuture of its response.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.CheckLicenseRequest;
import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.controller.services.GetEntitlementsRequest;
import com.solnotix.controller.services.GetEntitlementsResponse;
import com.solnotix.controller.services.GetRegistrationInfoRequest;
import com.solnotix.controller.services.ImportCSSELicenseRequest;
import com.solnotix.controller.services.ImportCSSELicenseResponse;
import com.solnotix.controller.services.RegistrationInfo;
import com.solnotix.controller.services.ResendTrialEmailRequest;
import com.solnotix.controller.services.ResendTrialEmailResponse;
import com.solnotix.controller.services.TrialResponse;
import com.google.common.util.concurrent.ListenableFuture;

public interface RegistrationService {

  /**
   * This takes the bare RegistrationInfo rather than a request message, so an implementation has
   * to wrap it itself.
   */
  ListenableFuture<TrialResponse> requestTrial(RegistrationInfo information);

  /**
   * The future's value is a RegistrationInfo itself, not a separate response type.
   */
  ListenableFuture<RegistrationInfo> getRegistrationInfo(GetRegistrationInfoRequest request);

  ListenableFuture<ResendTrialEmailResponse> resendTrialEmail(ResendTrialEmailRequest request);

  ListenableFuture<CheckLicenseResponse> checkLicense(CheckLicenseRequest request);

  /**
   * The method name differs from the ImportCSSELicense request and response types it carries.
   */
  ListenableFuture<ImportCSSELicenseResponse> importStandardEditionLicense(
      ImportCSSELicenseRequest importCSSELicenseRequest);

  ListenableFuture<GetEntitlementsResponse> getEntitlementsRequest(
      GetEntitlementsRequest getEntitlementsRequest);
}
