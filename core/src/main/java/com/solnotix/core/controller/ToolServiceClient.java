/*
 * Implements ToolService by passing each request straight to a gRPC future stub created once from
 * the supplied channel; no method alters a request or response, and each returns the stub's future
 * as it is.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.tool.GetInstalledToolsRequest;
import com.solnotix.controller.services.tool.GetInstalledToolsResponse;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.controller.services.tool.ModifyToolInstallationsResponse;
import com.solnotix.controller.services.tool.SetupToolRequest;
import com.solnotix.controller.services.tool.SetupToolResponse;
import com.solnotix.controller.services.tool.ToolServiceGrpc;
import com.google.common.util.concurrent.ListenableFuture;

import vendor.io.grpc.ManagedChannel;

public class ToolServiceClient implements ToolService{

  private final ToolServiceGrpc.ToolServiceFutureStub futureStub;

  /**
   * Only code in this package can construct it; the channel is used to build the stub but is never
   * closed here.
   */
  ToolServiceClient(ManagedChannel channel) {
    futureStub = ToolServiceGrpc.newFutureStub(channel);
  }

  @Override
  public ListenableFuture<SetupToolResponse> setupToolsAsync(SetupToolRequest setupToolRequest) {
    return futureStub.setupTool(setupToolRequest);
  }

  @Override
  public ListenableFuture<SetupToolResponse> updateToolsAsync(SetupToolRequest setupToolRequest) {
    // Maps to the stub's updateTool call, not setupTool, although the request type is shared with
    // setupToolsAsync.
    return futureStub.updateTool(setupToolRequest);
  }

  @Override
  public ListenableFuture<GetInstalledToolsResponse> getInstalledToolsAsync(GetInstalledToolsRequest getInstalledToolsRequest) {
    return futureStub.getInstalledTools(getInstalledToolsRequest);
  }

  @Override
  public ListenableFuture<ModifyToolInstallationsResponse> modifyToolInstallations(ModifyToolInstallationsRequest modifyToolInstallationsRequest) {
    return futureStub.modifyToolInstallations(modifyToolInstallationsRequest);
  }
}
