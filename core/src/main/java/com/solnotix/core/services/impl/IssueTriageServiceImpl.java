/*
 * Sets or clears the dismissed status of a single issue on the controller. When the controller
 * client has an IssuesService, the current analysis context is observed on a background thread. A
 * DismissIssuesRequest is then built with that context id and sent. The response becomes true only
 * when no issue id failed.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.issues.DismissIssuesRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.scan.IssueTriageService;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class IssueTriageServiceImpl extends ProviderBase implements IssueTriageService {
    public IssueTriageServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public ListenableFuture<Boolean> setDismissedStatusAsync(String issueId, boolean dismiss, String comment) {
        // getIssuesService returns an Optional; an empty one becomes null here and ends the call
        // just below.
        IssuesService issuesService = getServiceProvider().getService(ControllerClientService.class).getIssuesService().orElse(null);

        // Returns false at once, without touching the analysis context, so callers see the same
        // result type as for a failed dismissal.
        if (issuesService == null) {
            // No issues service available: report an immediate failure.
            return Futures.immediateFuture(false);
        }

        // Looked up on the caller's thread and captured by the lambda that builds the request.
        AnalysisContextService contextService = getServiceProvider().getService(AnalysisContextService.class);
        return
            Fluent.beginOnBackgroundThread()
                   .then(() -> {
                       AnalysisContextObservationService contextObservationService = getServiceProvider().getService(AnalysisContextObservationService.class);

                       // Fluent chains the steps, so the request step that follows runs only after
                       // this observation step has finished.
                       contextObservationService.observeCurrentContext();
                   })
                   .thenAsync(aVoid -> {
                       // The context id is read on the background thread after the current context
                       // is observed, when the request is built.
                       AnalysisContext.Id contextId = contextService.getContextId();

                       // Sends a one-element id list, so each call affects only issueId; with
                       // dismiss set to false the same request restores the issue. The comment is
                       // passed through as given.
                       DismissIssuesRequest request = DismissIssuesRequest.newBuilder()
                                                                              .setContextId(contextId)
                                                                              .setDismiss(dismiss)
                                                                              .addAllIssueIds(Collections.singletonList(issueId))
                                                                              .setComment(comment)
                                                                              .build();
                       return issuesService.DismissIssueAsync(request);
                   })
                   .then(dismissIssuesResponse -> {
                       // A null response, or any entry among the failed issue ids, counts as
                       // failure; for example, a response listing one failed id gives false even
                       // though the call itself completed.
                       boolean dismissSuccess = dismissIssuesResponse != null && dismissIssuesResponse.getFailedIssueIdsCount() == 0;

                       return dismissSuccess;
                   })
                   .toFuture();
    }
}
