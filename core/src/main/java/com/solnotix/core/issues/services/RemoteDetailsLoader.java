/*
 * Loads the remote details of one RemoteIssue by sending two controller requests, one for general
 * issue details and one for event information, both built from the same source, analysis context,
 * issue id and config source. Each request starts on a background thread. handleResponses combines
 * the two responses and either stores the converted details on the issue or returns the first
 * error message. Callers receive a future of RemoteIssueDetailsResult, or a null value when no
 * issues service is available.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.IssueSource;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.v1.services.analysis.IssueId;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.GetIssueDetailsRequest;
import com.solnotix.controller.v1.services.issues.GetIssueDetailsResponse;
import com.solnotix.controller.v1.services.issues.GetIssueEventInformationRequest;
import com.solnotix.controller.v1.services.issues.GetIssueEventInformationResponse;
import com.solnotix.controller.v1.services.issues.IssueDiffValue;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.models.converters.scan.IssueDiffTypeConverter;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.factories.RemoteDetailsFactory;
import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class RemoteDetailsLoader {

    private final ServiceProvider serviceProvider;

    public RemoteDetailsLoader(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Builds the shared request parts once and passes them to both loaders, so the two requests
     * name the same issue and source.
     */
    public ListenableFuture<RemoteIssueDetailsResult> loadDetails(RemoteIssue issue) {
        IssuesService issueService = serviceProvider.getService(ControllerClientService.class)
                .getIssuesService()
                .orElse(null);
        // With no controller issues service, the future completes at once with null rather than
        // with an error result, so callers must check for null.
        if (issueService == null) {
            return Futures.immediateFuture(null);
        }

        final IssueSource source = IssueSource.newBuilder()
                .setReference(issue.getConfiguredSource().getSource().getReference())
                .setServerType(issue.getConfiguredSource().getSource().getServerType())
                .build();

        final AnalysisContext.Id contextId = serviceProvider.getService(AnalysisContextService.class).getContextId();
        // Carries both the internal id and the external id of the issue.
        final IssueId id = IssueId.newBuilder().setId(issue.getIssueId()).setExternalId(issue.getExternalId()).build();

        return MoreFutures.transform(
                loadGeneralDetails(issueService, source, contextId, id, issue.getConfigSource()),
                loadOccurrences(issueService, source, contextId, id, issue.getConfigSource()),
                (details, occurrences) -> handleResponses(details, occurrences, issue));
    }

    /**
     * Checks the details response before the event response, so when both carry errors only the
     * details message is reported; the issue is changed only when neither response has an error.
     */
    private RemoteIssueDetailsResult handleResponses(GetIssueDetailsResponse details, GetIssueEventInformationResponse occurrences, RemoteIssue issue) {
        if (details.hasError()) {
            return new RemoteIssueDetailsResult(details.getError().getMessage());
        }

        if (occurrences.hasError()) {
            return new RemoteIssueDetailsResult(occurrences.getError().getMessage());
        }

        // Converts both responses together and stores the result on the passed issue itself; the
        // returned value only reports success.
        issue.setDetails(RemoteDetailsFactory.convert(details, occurrences, issue));
        return new RemoteIssueDetailsResult();
    }

    private ListenableFuture<GetIssueDetailsResponse> loadGeneralDetails(IssuesService issueService, IssueSource source, AnalysisContext.Id contextId, IssueId id, ConfigSource configSource) {
        GetIssueDetailsRequest.Builder builder = GetIssueDetailsRequest.newBuilder();
        builder.setSource(source);
        builder.setContextId(contextId);
        builder.setId(id);
        builder.setConfigSource(configSource);
        // A diff value is added only when the config source has a scan type that supports diffing
        // and the local view's current diff type converts to a non-null value; otherwise the
        // request goes out without one.
        if (configSource.hasScanType() && configSource.getScanType().getSupportsDiffing()) {
            IssueDiffType diffType = serviceProvider.getService(IssuesViewStateService.class).getLocalViewDiffType();
            IssueDiffValue diffValue = new IssueDiffTypeConverter().convert(diffType);
            if (diffValue != null) {
                builder.setDiffValue(diffValue);
            }
        }
        // The request is built inside the background step, after every builder field above has
        // been set.
        return Fluent.beginOnBackgroundThread().thenAsync(ignored -> issueService.GetIssueDetailsAsync(builder.build())).toFuture();
    }

    /**
     * Mirrors loadGeneralDetails for the event information request, with the same diff rule, and
     * reads the local view diff type again on its own.
     */
    private ListenableFuture<GetIssueEventInformationResponse> loadOccurrences(IssuesService issueService, IssueSource source, AnalysisContext.Id contextId, IssueId id, ConfigSource configSource) {
        GetIssueEventInformationRequest.Builder builder = GetIssueEventInformationRequest.newBuilder();
        builder.setSource(source);
        builder.setContextId(contextId);
        builder.setId(id);
        builder.setConfigSource(configSource);
        if (configSource.hasScanType() && configSource.getScanType().getSupportsDiffing()) {
            IssueDiffType diffType = serviceProvider.getService(IssuesViewStateService.class).getLocalViewDiffType();
            IssueDiffValue diffValue = new IssueDiffTypeConverter().convert(diffType);
            if (diffValue != null) {
                builder.setDiffValue(diffValue);
            }
        }
        return Fluent.beginOnBackgroundThread().thenAsync(ignored -> issueService.GetIssueEventInformation(builder.build())).toFuture();
    }

    /**
     * Outcome of loadDetails: a success carries an empty message, and an error carries the
     * controller's error message.
     */
    public static class RemoteIssueDetailsResult {
        public enum Status {
            SUCCESS,
            ERROR
        }

        private final Status status;
        private final String errorMessage;

        public RemoteIssueDetailsResult() {
            this(Status.SUCCESS, "");
        }

        public RemoteIssueDetailsResult(String errorMessage) {
            this(Status.ERROR, errorMessage);
        }

        private RemoteIssueDetailsResult(Status status, String errorMessage) {
            this.status = status;
            this.errorMessage = errorMessage;
        }

        /**
         * True only for results built with the error-message constructor.
         */
        public boolean isError() {
            if (status == Status.ERROR) {
                return true;
            } else {
                return false;
            }
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

}
