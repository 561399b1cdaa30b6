/*
 * Implements IssuesService over two gRPC future stubs built on the same channel, one for the older
 * issues service and one for the v1 issues service. Dismissal and component updates go to the
 * older stub, and all other methods go to the v1 stub. Each method passes its request through
 * unchanged and returns the stub's future. RPC errors therefore show up as a failed future, not as
 * an exception from the method call.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.issues.DismissIssuesRequest;
import com.solnotix.controller.services.issues.DismissIssuesResponse;
import com.solnotix.controller.services.issues.IssuesServiceGrpc;
import com.solnotix.controller.services.issues.UpdateComponentRequest;
import com.solnotix.controller.services.issues.UpdateComponentResponse;
import com.solnotix.controller.v1.services.issues.GetDiffSourceRequest;
import com.solnotix.controller.v1.services.issues.GetDiffSourceResponse;
import com.solnotix.controller.v1.services.issues.GetIssueDetailsRequest;
import com.solnotix.controller.v1.services.issues.GetIssueDetailsResponse;
import com.solnotix.controller.v1.services.issues.GetIssueEventInformationRequest;
import com.solnotix.controller.v1.services.issues.GetIssueEventInformationResponse;
import com.solnotix.controller.v1.services.issues.GetIssueFiltersRequest;
import com.solnotix.controller.v1.services.issues.GetIssueFiltersResponse;
import com.solnotix.controller.v1.services.issues.GetIssueSourceRequest;
import com.solnotix.controller.v1.services.issues.GetIssueSourceResponse;
import com.solnotix.controller.v1.services.issues.GetIssueSourceStructureRequest;
import com.solnotix.controller.v1.services.issues.GetIssueSourceStructureResponse;
import com.solnotix.controller.v1.services.issues.GetIssuesListRequest;
import com.solnotix.controller.v1.services.issues.GetIssuesListResponse;
import com.solnotix.controller.v1.services.issues.ScanInfoRequest;
import com.solnotix.controller.v1.services.issues.ScanInfoResponse;
import com.solnotix.controller.v1.services.issues.StoreDiffSourceRequest;
import com.solnotix.controller.v1.services.issues.StoreDiffSourceResponse;
import com.solnotix.controller.v1.services.issues.StoreIssueFiltersRequest;
import com.solnotix.controller.v1.services.issues.StoreIssueFiltersResponse;
import com.google.common.util.concurrent.ListenableFuture;

import vendor.io.grpc.ManagedChannel;

public class IssuesServiceClient implements IssuesService {
  /**
   * Stub for the non-v1 issues service; it serves only DismissIssueAsync and UpdateComponentAsync.
   */
  private final IssuesServiceGrpc.IssuesServiceFutureStub futureStub;
  /**
   * The name is fully qualified because both generated services are called IssuesServiceGrpc and
   * only the non-v1 one is imported.
   */
  private final com.solnotix.controller.v1.services.issues
      .IssuesServiceGrpc.IssuesServiceFutureStub v1FutureStub;

  /**
   * Both stubs use the caller's channel and own no connection of their own, so closing that
   * channel ends calls on both.
   */
  IssuesServiceClient(ManagedChannel channel) {
    this.futureStub = IssuesServiceGrpc.newFutureStub(channel);
    this.v1FutureStub = com.solnotix.controller.v1.services.issues.
        IssuesServiceGrpc.newFutureStub(channel);
  }

  @Override
  public ListenableFuture<DismissIssuesResponse> DismissIssueAsync(
      DismissIssuesRequest dismissRequest) {
    // The single-issue method name forwards to the plural dismissIssues RPC, and the request may
    // carry more than one issue.
    return futureStub.dismissIssues(dismissRequest);
  }

  @Override
  public ListenableFuture<UpdateComponentResponse> UpdateComponentAsync(
      UpdateComponentRequest updateRequest) {
    // Goes to the older service, like dismissal.
    return futureStub.updateComponent(updateRequest);
  }

  @Override
  public ListenableFuture<GetIssuesListResponse> GetIssuesListAsync(
      GetIssuesListRequest request) {
    // From here on, every method uses the v1 stub.
    return v1FutureStub.getIssuesList(request);
  }

  @Override
  public ListenableFuture<GetIssueDetailsResponse> GetIssueDetailsAsync(
      GetIssueDetailsRequest request) {
    return v1FutureStub.getIssueDetails(request);
  }

  @Override
  public ListenableFuture<GetIssueEventInformationResponse> GetIssueEventInformation(
      GetIssueEventInformationRequest request) {
    return v1FutureStub.getIssueEventInformation(request);
  }

  @Override
  public ListenableFuture<GetIssueSourceStructureResponse> GetIssueSourceStructure(
      GetIssueSourceStructureRequest request) {
    return v1FutureStub.getIssueSourceStructure(request);
  }

  @Override
  public ListenableFuture<GetIssueSourceResponse> GetIssueSource(GetIssueSourceRequest request) {
    return v1FutureStub.getIssueSource(request);
  }

  @Override
  public ListenableFuture<GetIssueFiltersResponse> GetIssueFilters(
      GetIssueFiltersRequest getIssueFiltersRequest) {
    // The parameter name differs from the other methods, but the request is still forwarded as is.
    return v1FutureStub.getIssueFilters(getIssueFiltersRequest);
  }

  @Override
  public ListenableFuture<StoreIssueFiltersResponse> StoreIssueFilters(
      StoreIssueFiltersRequest request) {
    return v1FutureStub.storeIssueFilters(request);
  }

  @Override
  public ListenableFuture<ScanInfoResponse> GetHistoricalScanInfoAsync(ScanInfoRequest request) {
    // The historical scan-info method maps to the v1 getScanInfo RPC.
    return v1FutureStub.getScanInfo(request);
  }

  @Override
  public ListenableFuture<StoreDiffSourceResponse> StoreDiffSource(StoreDiffSourceRequest request) {
    // Stores diff source through v1; GetDiffSource below reads it through the same stub.
    return v1FutureStub.storeDiffSource(request);
  }

  @Override
  public ListenableFuture<GetDiffSourceResponse> GetDiffSource(GetDiffSourceRequest request) {
    return v1FutureStub.getDiffSource(request);
  }

}
