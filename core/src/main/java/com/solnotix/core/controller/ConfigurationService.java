/*
 * Declares the controller's configuration operations, all of them asynchronous. Each takes a
 * request message and returns a ListenableFuture that completes with the matching response. The
 * operations cover authentication, server info and connection tests, proxy and certificate
 * settings, general configuration, and scan configurations with their forms.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.config.AuthenticationMethodRequest;
import com.solnotix.controller.services.config.AuthenticationMethodResponse;
import com.solnotix.controller.services.config.AuthenticationRequest;
import com.solnotix.controller.services.config.AuthenticationResponse;
import com.solnotix.controller.services.config.DeleteScanConfigRequest;
import com.solnotix.controller.services.config.DeleteScanConfigResponse;
import com.solnotix.controller.services.config.GetActiveServerInfoRequest;
import com.solnotix.controller.services.config.GetActiveServerInfoResponse;
import com.solnotix.controller.services.config.GetConfigurationRequest;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.controller.services.config.GetScanConfigListRequest;
import com.solnotix.controller.services.config.GetScanConfigListResponse;
import com.solnotix.controller.services.config.GetScanConfigRequest;
import com.solnotix.controller.services.config.GetScanConfigResponse;
import com.solnotix.controller.services.config.GetScanFormResponse;
import com.solnotix.controller.services.config.GetScanTypesRequest;
import com.solnotix.controller.services.config.GetScanTypesResponse;
import com.solnotix.controller.services.config.NewScanConfigRequest;
import com.solnotix.controller.services.config.SetProxyRequest;
import com.solnotix.controller.services.config.SetProxyResponse;
import com.solnotix.controller.services.config.StoreScanConfigRequest;
import com.solnotix.controller.services.config.StoreScanConfigResponse;
import com.solnotix.controller.services.config.StoreScanFormRequest;
import com.solnotix.controller.services.config.StoreScanFormResponse;
import com.solnotix.controller.services.config.TestServerConnectionRequest;
import com.solnotix.controller.services.config.TestServerConnectionResponse;
import com.solnotix.controller.services.config.TrustCertificateRequest;
import com.solnotix.controller.services.config.TrustCertificateResponse;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.controller.services.config.UpdateConfigurationResponse;
import com.solnotix.controller.services.config.UseBdSaasForContextRequest;
import com.solnotix.controller.services.config.UseBdSaasForContextResponse;
import com.google.common.util.concurrent.ListenableFuture;

public interface ConfigurationService {

	/**
	 * Only the first three methods carry the Async suffix. The rest return futures too, despite
	 * their names.
	 */
	ListenableFuture<AuthenticationResponse> authenticateAsync(AuthenticationRequest request);

	ListenableFuture<AuthenticationMethodResponse> queryAuthenticationMethodAsync(AuthenticationMethodRequest request);

	ListenableFuture<GetActiveServerInfoResponse> getActiveServerInfoAsync(GetActiveServerInfoRequest request);

	/**
	 * Despite its get prefix, this starts a connection test and returns a future, not a response.
	 */
	ListenableFuture<TestServerConnectionResponse> getTestServerConnectionResponse(TestServerConnectionRequest request);

	ListenableFuture<SetProxyResponse> setProxy(SetProxyRequest request);

	ListenableFuture<GetConfigurationResponse> getConfiguration(GetConfigurationRequest request);

	ListenableFuture<UpdateConfigurationResponse> updateConfiguration(UpdateConfigurationRequest request);

	ListenableFuture<UseBdSaasForContextResponse> useBdSaasForContext(UseBdSaasForContextRequest request);

	ListenableFuture<TrustCertificateResponse> trustCertificate(TrustCertificateRequest request);

	/**
	 * Scan configs have separate store, get, new, delete and list operations, each its own RPC.
	 */
	ListenableFuture<StoreScanConfigResponse> storeScanConfig(StoreScanConfigRequest request);

	ListenableFuture<GetScanConfigResponse> getScanConfig(GetScanConfigRequest request);

	/**
	 * Creating a scan config answers with the same response type as fetching one, so callers can
	 * read both the same way.
	 */
	ListenableFuture<GetScanConfigResponse> newScanConfig(NewScanConfigRequest request);

	ListenableFuture<DeleteScanConfigResponse> deleteScanConfig(DeleteScanConfigRequest request);

	ListenableFuture<GetScanTypesResponse> getScanTypes(GetScanTypesRequest request);

	ListenableFuture<GetScanConfigListResponse> getScanConfigList(GetScanConfigListRequest request);

	/**
	 * Form methods reuse the scan-config request types: getScanForm takes a GetScanConfigRequest
	 * and newScanForm takes a NewScanConfigRequest, and both return GetScanFormResponse.
	 */
	ListenableFuture<GetScanFormResponse> getScanForm(GetScanConfigRequest request);

	ListenableFuture<GetScanFormResponse> newScanForm(NewScanConfigRequest request);

	/**
	 * Storing a form has its own request and response types, separate from storeScanConfig.
	 */
	ListenableFuture<StoreScanFormResponse> storeScanForm(StoreScanFormRequest request);
}
