/*
 * Asks the controller's issues service to move the Black Duck component of one issue to a target
 * version. The request carries the current analysis context id, the issue id and the target
 * version, and is built on the caller's thread. On a background thread the current context is
 * observed first, and then the update call is made and its response future returned. Without an
 * issues service the future completes with null at once.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.issues.UpdateComponentRequest;
import com.solnotix.controller.services.issues.UpdateComponentResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.scan.BlackDuckComponentUpdateService;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

public class BlackDuckComponentUpdateServiceImpl extends ProviderBase implements BlackDuckComponentUpdateService {


    public BlackDuckComponentUpdateServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public ListenableFuture<UpdateComponentResponse> updateComponentAsync(String issueId, String targetVersion){
        IssuesService issuesService = getServiceProvider().getService(ControllerClientService.class).getIssuesService().orElse(null);
        // Callers see a null response, not a failed future, when the issues service is absent.
        if (issuesService == null)
            return Futures.immediateFuture(null);

        AnalysisContext.Id contextId  = getServiceProvider().getService(AnalysisContextService.class).getContextId();

        UpdateComponentRequest request = UpdateComponentRequest.newBuilder()
                .setContextId(contextId)
                .setIssueId(issueId)
                .setTargetVersion(targetVersion)
                .build();

        // Observation is placed first in the chain, so the update is sent only after
        // observeCurrentContext has run.
        return Fluent.beginOnBackgroundThread()
                .then(() -> getServiceProvider().getService(AnalysisContextObservationService.class).observeCurrentContext())
                .thenAsync((aVoid) -> issuesService.UpdateComponentAsync(request))
                .toFuture();
    }
}
