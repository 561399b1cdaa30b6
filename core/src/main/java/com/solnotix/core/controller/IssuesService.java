/*
 * Declares the asynchronous issue operations: dismissing issues, updating components, listing
 * issues, and reading an issue's details, events, source and source structure. It also covers
 * storing and reading issue filters and diff source, and fetching scan information. Every method
 * returns a ListenableFuture that completes with the matching response message, whether or not its
 * name ends in "Async".
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.issues.DismissIssuesRequest;
import com.solnotix.controller.services.issues.DismissIssuesResponse;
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

public interface IssuesService {
  /**
   * Dismissal and component update use request types from the non-v1 issues package, while every
   * other method here uses v1 types. An implementation therefore has to route these two to a
   * different service.
   */
  ListenableFuture<DismissIssuesResponse> DismissIssueAsync(DismissIssuesRequest dismissRequest);

  ListenableFuture<UpdateComponentResponse> UpdateComponentAsync(
      UpdateComponentRequest updateRequest);

  ListenableFuture<GetIssuesListResponse> GetIssuesListAsync(GetIssuesListRequest request);

  ListenableFuture<GetIssueDetailsResponse> GetIssueDetailsAsync(GetIssueDetailsRequest request);

  /**
   * Like the methods without an "Async" suffix below, this returns a future and does not wait for
   * the response.
   */
  ListenableFuture<GetIssueEventInformationResponse> GetIssueEventInformation(
      GetIssueEventInformationRequest request);

  ListenableFuture<GetIssueSourceStructureResponse> GetIssueSourceStructure(
      GetIssueSourceStructureRequest request);

  ListenableFuture<GetIssueSourceResponse> GetIssueSource(GetIssueSourceRequest request);

  /**
   * Reads stored filters; StoreIssueFilters below writes them.
   */
  ListenableFuture<GetIssueFiltersResponse> GetIssueFilters(
      GetIssueFiltersRequest getIssueFiltersRequest);

  ListenableFuture<StoreIssueFiltersResponse> StoreIssueFilters(StoreIssueFiltersRequest request);

  /**
   * Despite its name, this takes a plain ScanInfoRequest like the other scan-info types in the v1
   * package.
   */
  ListenableFuture<ScanInfoResponse> GetHistoricalScanInfoAsync(ScanInfoRequest request);

  /**
   * StoreDiffSource and GetDiffSource form a write/read pair for diff source.
   */
  ListenableFuture<StoreDiffSourceResponse> StoreDiffSource(StoreDiffSourceRequest request);

  ListenableFuture<GetDiffSourceResponse> GetDiffSource(GetDiffSourceRequest request);
}
