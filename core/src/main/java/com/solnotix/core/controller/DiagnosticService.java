/*
 * Declares the asynchronous call that collects controller logs, with the result delivered through
 * a ListenableFuture.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.CollectLogsRequest;
import com.solnotix.controller.CollectLogsResponse;
import com.google.common.util.concurrent.ListenableFuture;

public interface DiagnosticService {

  /**
   * Get controller logs.
   */
  ListenableFuture<CollectLogsResponse> collectLogs(CollectLogsRequest request);
}
