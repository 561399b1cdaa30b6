/*
 * Declares asynchronous tool operations, each taking a request message and returning a
 * ListenableFuture that completes with the matching response, so callers can chain work without
 * blocking.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.tool.GetInstalledToolsRequest;
import com.solnotix.controller.services.tool.GetInstalledToolsResponse;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.controller.services.tool.ModifyToolInstallationsResponse;
import com.solnotix.controller.services.tool.SetupToolRequest;
import com.solnotix.controller.services.tool.SetupToolResponse;
import com.google.common.util.concurrent.ListenableFuture;

public interface ToolService {
  ListenableFuture<SetupToolResponse> setupToolsAsync(SetupToolRequest setupToolRequest);

  /**
   * Takes the same SetupToolRequest and yields the same SetupToolResponse type as setupToolsAsync;
   * only the remote operation differs.
   */
  ListenableFuture<SetupToolResponse> updateToolsAsync(SetupToolRequest setupToolRequest);

  ListenableFuture<GetInstalledToolsResponse> getInstalledToolsAsync(GetInstalledToolsRequest getInstalledToolsRequest);

  ListenableFuture<ModifyToolInstallationsResponse> modifyToolInstallations(ModifyToolInstallationsRequest modifyToolInstallationsRequest);
}
