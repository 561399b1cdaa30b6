/*
 * Fetches issue-source data from the controller's issues service in the background and turns it
 * into core models. Each public method builds a Fluent chain. The first stage looks up the issues
 * service and sends a request stamped with the analysis context id, and the next stage turns the
 * response or error into a result. Values pass between stages through local AtomicReference
 * holders. The shared referenceBranchOptions cache links the reference-branch methods: the branch
 * listing appends each loaded page to it, setDiffBranch looks up the chosen branch id in it and
 * then clears it, and clearDiffBranchCache empties it, so branches must be loaded before one can
 * be selected.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.IssueSource;
import com.solnotix.controller.RemoteReference;
import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.GetDiffSourceRequest;
import com.solnotix.controller.v1.services.issues.GetDiffSourceResponse;
import com.solnotix.controller.v1.services.issues.GetIssueSourceRequest;
import com.solnotix.controller.v1.services.issues.GetIssueSourceResponse;
import com.solnotix.controller.v1.services.issues.GetIssueSourceStructureRequest;
import com.solnotix.controller.v1.services.issues.GetIssueSourceStructureResponse;
import com.solnotix.controller.v1.services.issues.PageControl;
import com.solnotix.controller.v1.services.issues.StoreDiffSourceRequest;
import com.solnotix.controller.v1.services.issues.StoreDiffSourceResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.diff.models.ReferenceBranch;
import com.solnotix.core.diff.models.ReferenceBranchesPage;
import com.solnotix.core.issues.models.Source;
import com.solnotix.core.issues.models.SourceSelectionContext;
import com.solnotix.core.issues.models.SourceSelectionContextInfo;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.converters.ContextConverter;
import com.solnotix.core.models.converters.scan.configuration.ScanConfigTypeConverter;
import com.solnotix.core.models.scan.HistoricalScan;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.scan.ScansCoordinator;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Every controller call runs after a background-thread start or after another future, so each
 * public method returns a ListenableFuture and never blocks the caller.
 */
public class IssueSourcesServiceImpl extends ProviderBase implements IssueSourcesService {
    private final CSLogger logger = Logger.getLogger(IssueSourcesServiceImpl.class);

    /**
     * A null value means no branch page has been loaded since the last clear, which makes the next
     * branch request ask the controller to reset paging; otherwise the list grows by one page per
     * request.
     */
    private final AtomicReference<List<Source>> referenceBranchOptions = new AtomicReference<>();   /* cache of the reference branches loaded
                                                                                                     * so far, used to look up the branch
                                                                                                     * selected in setDiffBranch(). */

    public IssueSourcesServiceImpl(final ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /**
     * Gets the "Source Structure" from the Controller (remote service),
     * and returns the result as a flat list of {@link IssueSelectionLevel}
     */
    @Override
    public ListenableFuture<List<IssueSelectionLevel>> getSourceStructure(final SourceSelectionContextInfo contextInfo) {
        // The first stage builds and sends the request, and the second walks the nested container
        // structure of the response into a list ordered from outermost to innermost level.
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync(o -> {
                    IssuesService issueService = getServiceProvider()
                            .getService(ControllerClientService.class)
                            .getIssuesService()
                            .orElse(null);
                    // Without an issues service a null response flows to the next stage, which
                    // turns it into an empty list rather than a failure.
                    if (issueService == null) {
                        return Futures.immediateFuture(null);
                    }

                    GetIssueSourceStructureRequest.Builder requestBuilder = GetIssueSourceStructureRequest.newBuilder();
                    requestBuilder
                            // context id is required
                            .setContextId(getServiceProvider().getService(AnalysisContextService.class).getContextId())
                            .setContext(new ContextConverter().convertBack(contextInfo.getContext()));

                    // A server type, when present, takes precedence, and the scan type is
                    // converted and sent only when no server type is set.
                    if (contextInfo.getServerType() != null) {
                        requestBuilder.setServerType(contextInfo.getServerType());
                    } else {
                        requestBuilder.setScanType(new ScanConfigTypeConverter().convertBack(contextInfo.getScanType()));
                    }

                    return issueService.GetIssueSourceStructure(requestBuilder.build());
                })
                .then((Function) o -> {
                    GetIssueSourceStructureResponse response = (GetIssueSourceStructureResponse) o;
                    List<IssueSelectionLevel> sourceStructure = new ArrayList<>();

                    // Null here only comes from the missing-service branch above, so the caller
                    // sees an empty structure.
                    if (response == null) {
                        return sourceStructure;
                    }

                    GetIssueSourceStructureResponse.SourceContainer sourceStructureContainer = response.getContainerStructure();
                    // Each container may hold one child, so the loop descends one level at a time;
                    // a root with a child and a grandchild yields three levels in that order, and
                    // hasChild stops the walk at the last level actually present.
                    while (sourceStructureContainer != null) {
                        sourceStructure.add(new IssueSelectionLevel(sourceStructureContainer.getDisplayName()));
                        sourceStructureContainer = sourceStructureContainer.hasChild() ? sourceStructureContainer.getChild() : null;
                    }

                    return sourceStructure;
                })
                .toFuture();
    }

    @Override
    public ListenableFuture<IssueSourcesService.IssueSourcesResponse> getAvailableSources(
            final SourceSelectionContextInfo contextInfo, final boolean reset) {
        // Passes no filter, so the request carries an empty SourceFilter and lists sources from
        // the top of the hierarchy.
        return getAvailableSources(contextInfo, (RemoteReference) null, reset);
    }

    @Override
    public ListenableFuture<IssueSourcesService.IssueSourcesResponse> getAvailableSources(
            final SourceSelectionContextInfo contextInfo, final @NotNull Source sourceFilter, final boolean resetPaging) {
        // Rebuilds a RemoteReference from the Source's reference info and, when it has one, its
        // parent; a null Source leaves the reference null and gives an unfiltered query.
        RemoteReference reference = null;
        if (sourceFilter != null) {
            final RemoteReference.Builder builder = RemoteReference.newBuilder().setInfo(sourceFilter.getReferenceInfo());
            if (sourceFilter.getParent() != null) {
                builder.setParent(sourceFilter.getParent());
            }
            reference = builder.build();
        }
        return getAvailableSources(contextInfo, reference, resetPaging);
    }

    @Override
    public ListenableFuture<IssueSourcesService.IssueSourcesResponse> getAvailableSources(
            final SourceSelectionContextInfo contextInfo, final RemoteReference filter, final boolean reset) {
        // The lambda below uses both filter and searchFilter, which hold the same reference.
        final RemoteReference searchFilter = filter;
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync(o -> {
                    com.solnotix.core.controller.IssuesService issuesService = getServiceProvider()
                            .getService(ControllerClientService.class)
                            .getIssuesService()
                            .orElse(null);
                    if (issuesService == null) {
                        return Futures.immediateFuture(null);
                    }

                    final GetIssueSourceRequest.Builder builder = GetIssueSourceRequest.newBuilder();
                    final GetIssueSourceRequest.SourceFilter.Builder filterBuilder = GetIssueSourceRequest.SourceFilter.newBuilder();
                    // The search is only set when a filter is given; otherwise an empty filter is
                    // sent.
                    if (filter != null) {
                        filterBuilder.setSearch(searchFilter);
                    }

                    final AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
                    // Same precedence as in getSourceStructure: server type wins and scan type is
                    // the fallback.
                    if (contextInfo.getServerType() == null) {
                        builder.setScanType(new ScanConfigTypeConverter().convertBack(contextInfo.getScanType()));
                    } else {
                        builder.setServerType(contextInfo.getServerType());
                    }

                    // reset selects PageControl Reset to start from the first page, while false
                    // asks for the Next page after the one last fetched for this context id.
                    return issuesService.GetIssueSource(builder
                            .setFilter(filterBuilder.build())
                            .setContextId(contextId)
                            .setPageControl(PageControl.newBuilder()
                                    .setSelection(reset ? PageControl.Selection.Reset : PageControl.Selection.Next)
                                    .build())
                            .build());
                })
                .then((Function) o -> {
                    final GetIssueSourceResponse res = (GetIssueSourceResponse)o;
                    // Both a missing issues service and a controller-reported error resolve to an
                    // error-carrying response rather than a failed future; for the missing service
                    // an Error with a fixed message is built so the caller always gets a message.
                    if (res == null || res.hasError()) {
                        final com.solnotix.controller.services.tool.Error error = res == null
                                ? com.solnotix.controller.services.tool.Error.newBuilder()
                                        .setMessage("Problem getting issue service from controller").build()
                                : res.getError();
                        logger.error(MessageFormat.format("Error loading sources: {0}", error.getMessage()));
                        return new IssueSourcesService.IssueSourcesResponse(error);
                    }
                    // Each returned reference becomes a Source named by its display name and keeps
                    // the filter it was found under, and hasNextPage tells the caller whether
                    // another call with reset false would return more.
                    return new IssueSourcesService.IssueSourcesResponse(res.getSourceList().stream()
                            .map(reference -> new Source(reference.getDisplayName(), reference, filter))
                            .collect(Collectors.toList()), res.getPageInfo().getHasNextPage());
                })
                .toFuture();
    }

    @Override
    public ListenableFuture<IssueSourcesService.IssueSourcesResponse> getAvailableSources(
            SourceSelectionContext context, ServerType serverType, RemoteReference filter, boolean reset) {
        // Wraps context and server type into a SourceSelectionContextInfo and forwards to the
        // RemoteReference overload; thenAsync unwraps the returned future so callers get a
        // single-level future.
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync(o -> {
                    SourceSelectionContextInfo contextInfo = new SourceSelectionContextInfo(context, serverType);
                    return getAvailableSources(contextInfo, filter, reset);
                })
                .toFuture();
    }

    @Override
    public ListenableFuture<Result<ReferenceBranchesPage>> getReferenceBranchesForHistoricalScanConfig(@NotNull String scanConfigId) {
        // These holders carry the reference-lookup error and the application and project names
        // from the first stage to the second.
        final AtomicReference<String> error = new AtomicReference<>();
        final AtomicReference<String> applicationName = new AtomicReference<>();
        final AtomicReference<String> projectName = new AtomicReference<>();
        final ScansCoordinator scansCoordinator = getServiceProvider().getService(ScansCoordinator.class);
        // Resolves the historical scan config to its project reference, then fetches one page of
        // Polaris diff sources filtered by that reference and merges it into the cache.
        return Fluent
                .begin(scansCoordinator.getRemoteReferenceForHistoricalScanConfigAsync(scanConfigId))
                .thenAsync(o -> {
                    final Result<RemoteReference> remoteReferenceResult = (Result<RemoteReference>) o;
                    if (remoteReferenceResult.hasError()) {
                        error.set(remoteReferenceResult.errorMessage());
                        return Futures.immediateFuture(null);
                    }
                    final RemoteReference remoteReference = remoteReferenceResult.value();
                    // The resolved reference is the project and its parent is the application;
                    // both names are needed later to format each branch's full name.
                    applicationName.set(remoteReference.getParent().getInfo().getName());
                    projectName.set(remoteReference.getInfo().getName());
                    final IssueSourcesService issueSourcesService = getServiceProvider().getService(IssueSourcesService.class);
                    return issueSourcesService.getAvailableSources(
                            SourceSelectionContext.DIFF,
                            ServerType.Polaris,
                            remoteReference,
                            referenceBranchOptions.get() == null);
                })
                .thenAsync(o -> {
                    final IssueSourcesService.IssueSourcesResponse sourcesResponse = (IssueSourcesService.IssueSourcesResponse)o;

                    // A null response means the reference lookup failed and the first stage
                    // stopped, so the stored lookup error becomes the result.
                    if (sourcesResponse == null) {
                        return Futures.immediateFuture(new Result<ReferenceBranchesPage>(error.get()));
                    } else if (sourcesResponse.error() != null) {
                        return Futures.immediateFuture(new Result<ReferenceBranchesPage>(sourcesResponse.error()));
                    }

                    if (referenceBranchOptions.get() == null) {
                        referenceBranchOptions.set(new ArrayList<>());
                    }
                    // New sources are appended, so the returned page lists every branch loaded so
                    // far: a first call with 10 sources and a second with 5 gives 15 branches in
                    // the second result.
                    referenceBranchOptions.get().addAll(sourcesResponse.sources());

                    final List<ReferenceBranch> branches = new ArrayList<>();
                    for (Source currentSource : referenceBranchOptions.get()) {
                        // Each branch gets its display name, a full name from the
                        // LocalView_ReferenceBranchTemplate message filled with application,
                        // project and branch names, and its reference id, which setDiffBranch
                        // later matches against.
                        branches.add(
                                new ReferenceBranch(currentSource.getDisplayName(),
                                        MessageFormat.format(Messages.getMessage("LocalView_ReferenceBranchTemplate"),
                                                applicationName.get(),
                                                projectName.get(),
                                                currentSource.getDisplayName()),
                                        currentSource.getReferenceInfo().getId()));
                    }

                    // hasNextPage reflects only the latest page, so the caller keeps requesting
                    // until it is false.
                    return Futures.immediateFuture(new Result<>(new ReferenceBranchesPage(branches, sourcesResponse.hasNextPage())));
                })
                .toFuture();
    }

    @Override
    public ListenableFuture<String> setDiffBranch(final String branchId, final HistoricalScan historicalScan) {
        // The future resolves to null on success and to an error message on failure; this holder
        // passes early-stage failures to the last stage.
        final AtomicReference<String> error = new AtomicReference<>();
        final ScansCoordinator scansCoordinator = getServiceProvider().getService(ScansCoordinator.class);
        // Resolves the scan config to its project reference, finds the chosen branch in the cache,
        // and stores it as the Polaris diff source via the controller.
        return Fluent
                .begin(scansCoordinator.getRemoteReferenceForHistoricalScanConfigAsync(historicalScan.scanConfigId()))
                .thenAsync(o -> {
                    final Result<RemoteReference> remoteReferenceResult = (Result<RemoteReference>) o;
                    if (remoteReferenceResult.hasError()) {
                        referenceBranchOptions.set(null);   // null out the cache so all options are fetched again.
                        error.set(remoteReferenceResult.errorMessage());
                        return Futures.immediateFuture(null);
                    }

                    // The cache must have been filled by
                    // getReferenceBranchesForHistoricalScanConfig beforehand, since branch ids are
                    // only resolved against loaded pages.
                    if (referenceBranchOptions.get() == null) {
                        referenceBranchOptions.set(null);
                        final String errorMessage = "Error encountered while trying to save the selected diff branch. The list of available " +
                                "reference branches was null. The available branches must be loaded before one can be selected. This is a bug.";
                        logger.error(errorMessage);
                        error.set(errorMessage);
                        return Futures.immediateFuture(null);
                    }

                    RemoteReference branchReference = null;
                    for (Source currentSource : referenceBranchOptions.get()) {
                        // Matches on the reference info id, the same value handed out as the
                        // branch id when the branch list was built.
                        if (branchId.equals(currentSource.getReferenceInfo().getId())) {
                            // The branch is parented to the project reference, whose own parent is
                            // the application, giving the branch-project-application chain that
                            // getDiffBranch reads back.
                            branchReference = RemoteReference.newBuilder()
                                    .setInfo(currentSource.getReferenceInfo())
                                    .setParent(remoteReferenceResult.value())
                                    .build();
                            break;
                        }
                    }

                    /* always reset the local cache. after a diff change the cache is no longer accurate. */
                    referenceBranchOptions.set(null);

                    // An id absent from the loaded pages is reported as an error, and the cache
                    // has already been cleared at this point.
                    if (branchReference == null) {
                        final String errorMessage = "Error encountered while trying to save the selected diff branch. No branch with the " +
                                "given ID was available. ID: " + branchId;
                        logger.error(errorMessage);
                        error.set(errorMessage);
                        return Futures.immediateFuture(null);
                    }

                    final com.solnotix.core.controller.IssuesService issuesService = getServiceProvider()
                            .getService(ControllerClientService.class)
                            .getIssuesService()
                            .orElse(null);
                    if (issuesService == null) {
                        final String errorMessage = "Error encountered while attempting to save the selected diff branch. Issues Service was " +
                                "null.";
                        logger.error(errorMessage);
                        error.set(errorMessage);
                        return Futures.immediateFuture(null);
                    }

                    // The diff source is the branch reference tagged as Polaris, and the config
                    // source is a Polaris scan type named from ScanType.POLARIS, the same config
                    // source getDiffBranch sends when reading the saved branch.
                    final StoreDiffSourceRequest.Builder requestBuilder = StoreDiffSourceRequest.newBuilder()
                            .setContextId(getServiceProvider().getService(AnalysisContextService.class).getContextId())
                            .setDiffSource(IssueSource.newBuilder()
                                    .setReference(branchReference)
                                    .setServerType(ServerType.Polaris)
                                    .build())
                            .setConfigSource(ConfigSource.newBuilder()
                                    .setScanType(ScanConfig.ScanType.newBuilder()
                                            .setType(ScanConfig.ScanType.Type.Polaris)
                                            .setName(ScanType.POLARIS.toString())
                                            .build()));

                    return issuesService.StoreDiffSource(requestBuilder.build());
                })
                .thenAsync(o -> {
                    final StoreDiffSourceResponse storeDiffSourceResponse = (StoreDiffSourceResponse) o;
                    if (storeDiffSourceResponse == null) {
                        return Futures.immediateFuture(error.get());    // error can be null, in which case the user will not be given an error message
                                                                        // after calling setDiffBranch()
                    } else if (storeDiffSourceResponse.hasError()) {
                        final String errorMessage = "Error encountered while attempting to save the selected diff branch with ID '" + branchId +
                                "'. 'storeDiffSourceResponse' contained an error: " + storeDiffSourceResponse.getError().getMessage();
                        logger.error(errorMessage);
                        return Futures.immediateFuture(errorMessage);
                    }

                    logger.info("Saved the selected Local View diff branch. Branch ID: " + branchId);

                    // Null signals success to the caller.
                    return Futures.immediateFuture(null);
                })
                .toFuture();
    }

    @Override
    public ListenableFuture<Result<ReferenceBranch>> getDiffBranch() {
        final AtomicReference<String> error = new AtomicReference<>();

        // Reads the saved Polaris diff source for this context and rebuilds it as a
        // ReferenceBranch, or yields an empty result when none is saved.
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync(o -> {
                    final com.solnotix.core.controller.IssuesService issuesService = getServiceProvider()
                            .getService(ControllerClientService.class)
                            .getIssuesService()
                            .orElse(null);
                    if (issuesService == null) {
                        final String errorMessage = "Error encountered while getting the saved diff branch. Issues Service was null.";
                        logger.error(errorMessage);
                        error.set(errorMessage);
                        return Futures.immediateFuture(null);
                    }

                    final GetDiffSourceRequest.Builder requestBuilder = GetDiffSourceRequest.newBuilder()
                            .setContextId(getServiceProvider().getService(AnalysisContextService.class).getContextId())
                            .setConfigSource(ConfigSource.newBuilder()
                                    .setScanType(ScanConfig.ScanType.newBuilder()
                                            .setType(ScanConfig.ScanType.Type.Polaris)
                                            .setName(ScanType.POLARIS.toString())
                                            .build()));

                    return issuesService.GetDiffSource(requestBuilder.build());
                })
                .thenAsync(o -> {
                    final GetDiffSourceResponse getDiffSourceResponse = (GetDiffSourceResponse) o;
                    // Null here means the issues service was missing, and the stored message
                    // becomes the error.
                    if (getDiffSourceResponse == null) {
                        return Futures.immediateFuture(new Result<ReferenceBranch>(error.get()));
                    } else if (getDiffSourceResponse.hasError()) {
                        final String errorMessage = "Error encountered while getting the saved diff branch. 'getDiffSourceResponse' contained " +
                                "an error: " + getDiffSourceResponse.getError().getMessage();
                        logger.error(errorMessage);
                        return Futures.immediateFuture(new Result<ReferenceBranch>(errorMessage));
                    } else if (!getDiffSourceResponse.hasDiffSource()) {
                        return Futures.immediateFuture(new Result<ReferenceBranch>(null, null));
                    }

                    final IssueSource issueSource = getDiffSourceResponse.getDiffSource();
                    // The saved reference is the branch, its parent the project and its
                    // grandparent the application, matching the chain built in setDiffBranch.
                    final String applicationName = issueSource.getReference().getParent().getParent().getInfo().getDisplayName();
                    final String projectName = issueSource.getReference().getParent().getInfo().getDisplayName();
                    final String branchName = issueSource.getReference().getInfo().getDisplayName();
                    // Uses the same message template and reference id as the branch list, so the
                    // loaded branch matches an entry shown there.
                    final ReferenceBranch referenceBranch = new ReferenceBranch(
                            branchName,
                            MessageFormat.format(Messages.getMessage("LocalView_ReferenceBranchTemplate"), applicationName, projectName, branchName),
                            issueSource.getReference().getInfo().getId());

                    logger.info("Loaded the saved Local View diff branch: " + referenceBranch.fullName());

                    return Futures.immediateFuture(new Result<>(referenceBranch));
                })
                .toFuture();
    }

    @Override
    public void clearDiffBranchCache() {
        // Forces the next branch listing to reset paging and rebuild the list from page one.
        referenceBranchOptions.set(null);
    }
}
