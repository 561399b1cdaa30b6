/*
 * Implements ConfigurationService by forwarding each method to the matching RPC on one gRPC future
 * stub built in the constructor. No call blocks: each returns the stub's ListenableFuture as is,
 * so results, failures and cancellation all flow through that future. No options such as deadlines
 * or compression are added here.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.config.AuthenticationMethodRequest;
import com.solnotix.controller.services.config.AuthenticationMethodResponse;
import com.solnotix.controller.services.config.AuthenticationRequest;
import com.solnotix.controller.services.config.AuthenticationResponse;
import com.solnotix.controller.services.config.ConfigurationServiceGrpc;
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

import vendor.io.grpc.ManagedChannel;

public class ConfigurationServiceClient implements ConfigurationService {

	/**
	 * The single stub used by every method. No options are applied to it, so calls use the
	 * channel's defaults.
	 */
	private final ConfigurationServiceGrpc.ConfigurationServiceFutureStub futureStub;

	/**
	 * Package-private: instances are made in this package from a ManagedChannel. This class never
	 * shuts that channel down.
	 */
	ConfigurationServiceClient(ManagedChannel channel) {
		this.futureStub = ConfigurationServiceGrpc.newFutureStub(channel);
	}

	@Override
	public ListenableFuture<AuthenticationMethodResponse> queryAuthenticationMethodAsync(AuthenticationMethodRequest request) {
		// An RPC failure does not throw here. It completes the future exceptionally, so callers
		// must attach a callback or call get to see it.
		return futureStub.queryAuthenticationMethod(request);
	}

	@Override
	public ListenableFuture<AuthenticationResponse> authenticateAsync(AuthenticationRequest request) {
		return futureStub.authenticate(request);
	}

	@Override
	public ListenableFuture<GetActiveServerInfoResponse> getActiveServerInfoAsync(GetActiveServerInfoRequest request) {
		return futureStub.getActiveServerInfo(request);
	}

	@Override
	public ListenableFuture<TestServerConnectionResponse> getTestServerConnectionResponse(TestServerConnectionRequest request) {
		// Apart from methods that drop an Async suffix, this is the only method whose RPC name
		// differs from its own: it calls testServerConnection.
		return futureStub.testServerConnection(request);
	}

	@Override
	public ListenableFuture<GetConfigurationResponse> getConfiguration(GetConfigurationRequest request) {
		// Get and update return independent futures. A caller that needs the updated values must
		// wait for updateConfiguration to complete before calling getConfiguration.
		return futureStub.getConfiguration(request);
	}

	@Override
	public ListenableFuture<UpdateConfigurationResponse> updateConfiguration(UpdateConfigurationRequest request) {
		return futureStub.updateConfiguration(request);
	}

	@Override
	public ListenableFuture<SetProxyResponse> setProxy(SetProxyRequest request) {
		return futureStub.setProxy(request);
	}

	@Override
	public ListenableFuture<UseBdSaasForContextResponse> useBdSaasForContext(UseBdSaasForContextRequest request) {
		return futureStub.useBdSaasForContext(request);
	}

	@Override
	public ListenableFuture<TrustCertificateResponse> trustCertificate(TrustCertificateRequest request) {
		return futureStub.trustCertificate(request);
	}

	@Override
	public ListenableFuture<StoreScanConfigResponse> storeScanConfig(StoreScanConfigRequest request) {
		return futureStub.storeScanConfig(request);
	}

	@Override
	public ListenableFuture<GetScanConfigResponse> getScanConfig(GetScanConfigRequest request) {
		return futureStub.getScanConfig(request);
	}

	@Override
	public ListenableFuture<GetScanConfigResponse> newScanConfig(NewScanConfigRequest request) {
		return futureStub.newScanConfig(request);
	}

	@Override
	public ListenableFuture<DeleteScanConfigResponse> deleteScanConfig(DeleteScanConfigRequest request) {
		return futureStub.deleteScanConfig(request);
	}

	@Override
	public ListenableFuture<GetScanTypesResponse> getScanTypes(GetScanTypesRequest request) {
		return futureStub.getScanTypes(request);
	}

	@Override
	public ListenableFuture<GetScanConfigListResponse> getScanConfigList(GetScanConfigListRequest request) {
		return futureStub.getScanConfigList(request);
	}

	@Override
	public ListenableFuture<GetScanFormResponse> getScanForm(GetScanConfigRequest request) {
		// Takes the same request type as getScanConfig, but calls the separate getScanForm RPC,
		// which answers with a form response.
		return futureStub.getScanForm(request);
	}

	@Override
	public ListenableFuture<StoreScanFormResponse> storeScanForm(StoreScanFormRequest request) {
		return futureStub.storeScanForm(request);
	}

	@Override
	public ListenableFuture<GetScanFormResponse> newScanForm(NewScanConfigRequest request) {
		// Uses the same request type as newScanConfig, but returns a form response from the
		// newScanForm RPC.
		return futureStub.newScanForm(request);
	}

}
