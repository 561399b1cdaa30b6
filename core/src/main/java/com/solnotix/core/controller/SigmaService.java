/*
 * Declares one asynchronous call that fetches a log for an analysis context id.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.v1.services.analysis.GetLogResponse;
import com.google.common.util.concurrent.ListenableFuture;

public interface SigmaService {
  ListenableFuture<GetLogResponse> GetLogFile(AnalysisContext.Id contextId);
}
