package com.solnotix.stub.controller;

import com.solnotix.controller.NotificationMessage;
import com.solnotix.controller.services.analysis.CancelRequest;
import com.solnotix.controller.services.analysis.CancelResponse;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.services.analysis.FileScanInfoFilterItem;
import com.solnotix.controller.services.analysis.FilterItem;
import com.solnotix.controller.services.analysis.GetFileScanInfoRequest;
import com.solnotix.controller.services.analysis.GetResultsRequest;
import com.solnotix.controller.services.analysis.MonitorEventNotificationRequest;
import com.solnotix.controller.services.analysis.MonitorResultsNotification;
import com.solnotix.controller.services.analysis.MonitorResultsRequest;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.controller.services.analysis.RefreshResultsResponse;
import com.solnotix.controller.services.analysis.SortInfo;
import com.solnotix.controller.services.analysis.SyncAnalysisContextRequest;
import com.solnotix.controller.services.analysis.SyncAnalysisContextResponse;
import com.solnotix.controller.v1.services.analysis.AnalysisServiceGrpc;
import com.solnotix.controller.v1.services.analysis.GetResultsResponse;
import com.solnotix.controller.v1.services.analysis.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's analysis service: syncs contexts, starts and cancels scans of the
 * {@link Analysis} store, answers results and scan information from it, and keeps the result and
 * message streams open for scan progress.
 */
public class AnalysisService extends AnalysisServiceGrpc.AnalysisServiceImplBase {
  private static final int PAGE = 100;
  private final Analysis analysis;

  public AnalysisService(StubState state) {
    this.analysis = state.getAnalysis();
  }

  @Override
  public void syncAnalysisContext(SyncAnalysisContextRequest request, StreamObserver<SyncAnalysisContextResponse> observer) {
    analysis.sync(request.getContext());
    reply(observer, SyncAnalysisContextResponse.getDefaultInstance());
  }

  @Override
  public void refreshResults(RefreshResultsRequest request, StreamObserver<RefreshResultsResponse> observer) {
    reply(observer, analysis.refresh(request));
  }

  @Override
  public void cancel(CancelRequest request, StreamObserver<CancelResponse> observer) {
    analysis.cancel(request.getJobsList());
    reply(observer, CancelResponse.getDefaultInstance());
  }

  /**
   * The latest scan of each domain (none for ScanSource Auto, as every scan is manual, or Source
   * Central, as no server is reached), narrowed by search text and file (the core's Dismissed scope
   * has no value), sorted, in pages of 100.
   */
  @Override
  public void getResults(GetResultsRequest request, StreamObserver<GetResultsResponse> observer) {
    Map<FilterItem.FilterType, String> filters = new HashMap<>();
    request.getFilter().getFilterItemsList().forEach(f -> filters.put(f.getType(), f.getFilterValue()));
    String scanSource = filters.getOrDefault(FilterItem.FilterType.ScanSource, "");
    String source = filters.getOrDefault(FilterItem.FilterType.Source, "");
    Map<String, Analysis.Scan> latest = new HashMap<>();
    for (Analysis.Scan scan : analysis.scans(request.getContextId().getValue())) {
      if (scanSource.isEmpty() || scanSource.equals(scan.info().getScanSource().name())) {
        latest.put(scan.info().getTool().getToolDomain().name(), scan);
      }
    }
    List<Issue> issues = new ArrayList<>();
    latest.values().forEach(s -> issues.addAll(s.issues()));
    String search = filters.getOrDefault(FilterItem.FilterType.AnyFilter, "");
    String file = filters.getOrDefault(FilterItem.FilterType.FileScope, "");
    issues.removeIf(i -> !(source.isEmpty() || source.equals(i.getSource().name()))
        || !IssuesService.matches(i, search)
        || !(file.isEmpty() || file.equals(Analysis.file(i))));
    String field = switch (request.getSort().getSortField()) {
      case Type -> "type";
      case FilePath -> "location";
      case FirstDetected -> "firstdetected";
      case DismissedOn -> "dismissedon";
      default -> "severity";
    };
    issues.sort(IssuesService.order(field, request.getSort().getSortOrder() == SortInfo.SortOrder.Ascending));
    for (int i = 0; i < issues.size(); i += PAGE) {
      observer.onNext(GetResultsResponse.newBuilder().addAllIssues(issues.subList(i, Math.min(issues.size(), i + PAGE))).build());
    }
    observer.onCompleted();
  }

  @Override
  public void getFileScanInfo(GetFileScanInfoRequest request, StreamObserver<FileScanInfo> observer) {
    for (FileScanInfo info : analysis.fileScanInfos(request.getContextId().getValue())) {
      boolean match = true;
      for (FileScanInfoFilterItem item : request.getFilter().getFilterItemsList()) {
        match &= item.getType() != FileScanInfoFilterItem.FileScanInfoFilterType.DomainFilterType
            || item.getFilterValue().equals(info.getTool().getToolDomain().name());
      }
      if (match) {
        observer.onNext(info);
      }
    }
    observer.onCompleted();
  }

  @Override
  public void monitorResults(MonitorResultsRequest request, StreamObserver<MonitorResultsNotification> observer) {
    analysis.monitorResults(request.getContextId().getValue(), observer);
  }

  @Override
  public void monitorEventNotifications(MonitorEventNotificationRequest request, StreamObserver<NotificationMessage> observer) {
    analysis.monitorMessages(request.getContextId().getValue(), observer);
  }
}
