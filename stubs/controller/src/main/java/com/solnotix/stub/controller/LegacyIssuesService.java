package com.solnotix.stub.controller;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.RefreshStatus;
import com.solnotix.controller.services.issues.DismissIssuesRequest;
import com.solnotix.controller.services.issues.DismissIssuesResponse;
import com.solnotix.controller.services.issues.IssuesServiceGrpc;
import com.solnotix.controller.services.issues.UpdateComponentRequest;
import com.solnotix.controller.services.issues.UpdateComponentResponse;
import com.solnotix.controller.v1.services.analysis.Issue;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import vendor.io.grpc.Status;
import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's unversioned issues service, the triage of local results:
 * dismissing and undismissing issues, and moving a component to another version in its manifest.
 * Each change is kept in the {@link Analysis} store and announced on the results stream, for the core
 * to reload its issues.
 */
public class LegacyIssuesService extends IssuesServiceGrpc.IssuesServiceImplBase {
  private final Analysis analysis;

  public LegacyIssuesService(StubState state) {
    this.analysis = state.getAnalysis();
  }

  @Override
  public void dismissIssues(DismissIssuesRequest request, StreamObserver<DismissIssuesResponse> observer) {
    String context = request.getContextId().getValue();
    List<String> failed = analysis.dismiss(context, request.getIssueIdsList(), request.getDismiss());
    Set<LicensedToolsConfig> tools = new LinkedHashSet<>();
    for (Issue issue : analysis.issues(context)) {
      if (request.getIssueIdsList().contains(Analysis.id(issue))) {
        tools.add(issue.getTool());
      }
    }
    tools.forEach(tool -> changed(context, tool, RefreshStatus.Reason.DismissStatusChanged));
    reply(observer, DismissIssuesResponse.newBuilder().addAllFailedIssueIds(failed).build());
  }

  @Override
  public void updateComponent(UpdateComponentRequest request, StreamObserver<UpdateComponentResponse> observer) {
    String context = request.getContextId().getValue();
    try {
      String error = analysis.updateComponent(context, request.getIssueId(), request.getTargetVersion());
      if (error != null) {
        observer.onError(Status.FAILED_PRECONDITION.withDescription(error).asRuntimeException());
        return;
      }
    } catch (IOException e) {
      observer.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
      return;
    }
    changed(context, LicensedToolsConfig.newBuilder().setType(LicensedToolsConfig.Type.Blackduck)
        .setToolDomain(LicensedToolsConfig.ToolDomainType.SCA).build(), RefreshStatus.Reason.UnknownReason);
    reply(observer, UpdateComponentResponse.getDefaultInstance());
  }

  private void changed(String context, LicensedToolsConfig tool, RefreshStatus.Reason reason) {
    analysis.notifyResults(context, RefreshStatus.newBuilder().setStatus(RefreshStatus.Status.Success).setReason(reason)
        .setDescription(reason == RefreshStatus.Reason.DismissStatusChanged ? "Dismissal changed" : "Component updated")
        .setToolType(tool.getType()).setDomain(tool.getToolDomain()).build());
  }
}
