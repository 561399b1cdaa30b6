/*
 * Presents static-analysis issues in a scan view and keeps a separate scope for each of the auto,
 * manual and remote scan modes; the class is marked for removal. initialize wires the view's
 * callbacks to updateScope, scanModeChanged and the preference setter. It then restores the mode
 * and the three scopes from IssuesViewStateService. getCurrentScope and updateScope both pick the
 * scope field that matches currentScanMode, so a scope change in one mode leaves the other two
 * untouched. Entitlement and plugin-state listeners refresh the warning pane, and the warning's
 * scope picker calls back through setIssueViewScope into updateScope, which ends by re-filtering
 * the issues.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.services.analysis.FilterItem.FilterType;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.IssuesModelImpl;
import com.solnotix.core.models.view.IssuesScanView;
import com.solnotix.core.models.view.SASTIssuesView;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.ScanService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.product.EntitlementStateEventListener;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.services.view.SigmaErrorService;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated(forRemoval = true)
public class SASTIssuesViewPresenter extends AbstractIssuesScanViewPresenter<SASTIssue> {
    /**
     * Selects which of the three scope fields is read and written; it starts as AUTO and is
     * overwritten by the stored mode in initialize and by scanModeChanged.
     */
    private ScanMode currentScanMode = ScanMode.AUTO;
    /**
     * The per-mode scopes are null until initialize restores them from IssuesViewStateService, and
     * each one changes only while its own mode is current.
     */
    private FilterType currentAutoScope;
    private FilterType currentManualScope;
    private FilterType currentRemoteScope;


    /**
     * Registers a plugin-state listener that reacts once all files are closed while the current
     * mode's scope is FileScope, by rebuilding the warning and reapplying the filter. Nothing
     * happens when no view is attached.
     */
    public SASTIssuesViewPresenter(@NotNull ServiceProvider serviceProvider, @Nullable IssuesScanView<SASTIssue> view) {
        super(serviceProvider, view, new IssuesModelImpl<>());
        final PluginStateService pluginStateService = serviceProvider.getService(PluginStateService.class);
        pluginStateService.addPluginStateChangedListener(
                changeType -> this.getView().ifPresent(scanView -> {
                    FilterType scope = FilterType.FileScope;
                    // The switch replaces the default with the current mode's scope, so a mode set
                    // to FileScope triggers the refresh only while that mode is active.
                    switch (currentScanMode) {
                        case AUTO -> scope = currentAutoScope;
                        case MANUAL -> scope = currentManualScope;
                        case REMOTE -> scope = currentRemoteScope;
                    }
                    if (changeType.equals(PluginStateService.PluginStateTypeEnum.ALL_FILES_CLOSED)
                            && scope == FilterType.FileScope) {
                        // If Scanning at the current (i.e. FileScope) scope, update warning text
                        setWarningMessageComponentWhenNoIssuesInFileScope();
                    }
                }));
    }

    /**
     * Initialize the view
     */
    @Override
    protected void initialize() {
        // The base initialization runs first, and the view wiring below is queued on the main
        // thread.
        super.initialize();
        Fluent.beginOnMainThread()
                .thenAsync(result -> {
                    // The view field is cast directly, so this path expects the presenter's view
                    // to be a SASTIssuesView.
                    final SASTIssuesView sastView = (SASTIssuesView) view;
                    // Register SAST View event handlers
                    sastView.setCurrentScopeAction(this::updateScope);
                    sastView.setScanModeChangedAction(this::scanModeChanged);
                    sastView.setUpdateAutoModeCancelsManualScanPreferenceAction(this::setWarnBeforeAutoModeCancelsManualScanPreference);

                    // Set current sast scope based on old preference
                    final IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);
                    // The mode is restored before the view is told about it, so later warning and
                    // scope lookups use the stored mode. The auto, manual and remote scopes are
                    // restored here as well.
                    currentScanMode = issuesViewStateService.getSASTScanningMode();
                    sastView.setScanningMode(currentScanMode);
                    currentAutoScope = issuesViewStateService.getSASTIssuesViewAutoScope();
                    sastView.setAutoScope(currentAutoScope);
                    currentManualScope = issuesViewStateService.getSASTIssuesViewManualScope();
                    sastView.setManualScope(currentManualScope);
                    currentRemoteScope = issuesViewStateService.getSASTIssuesViewRemoteScope();
                    sastView.setRemoteScope(currentRemoteScope);

                    // Fetch the preference for warning before auto mode cancels a manual scan
                    final PluginStateService pluginStateService = getServiceProvider().getService(PluginStateService.class);
                    // The stored preference is pushed to the view so its control starts in sync;
                    // changes flow back through setWarnBeforeAutoModeCancelsManualScanPreference.
                    sastView.setWarnBeforeAutoModeCancelsManualScanPreference(pluginStateService.getWarnBeforeAutoModeCancelsManualScanPreference());

                    //Update available Scan Types
                    final Entitlement entitlement = getServiceProvider().getService(EntitlementService.class).getCachedProductEntitlement();
                    // The scan types offered depend on whether Sigma and Coverity are ready in the
                    // cached entitlement, together with the last manual scan type kept in view
                    // state.
                    sastView.updateAvailableScanTypes(entitlement.isSigmaReadyToScan(), entitlement.isCoverityReadyToScan(), issuesViewStateService.getSASTLastManualScanType());

                    // Setup handler for in case entitlement changes while view is showing
                    getServiceProvider().getService(PluginEventService.class).addPluginEventListener(
                            (EntitlementStateEventListener) event ->
                                    Threading.runOnMainThreadAsync(given0 -> {
                                        // When SAST becomes ready the warning is hidden; otherwise
                                        // the warning pane is rebuilt, which in AUTO mode may show
                                        // the Sigma error instead. The scan-type list is refreshed
                                        // in both cases.
                                        if (event.entitlement.isSASTReadyToScan()) {
                                            // Update warning message if SAST is now entitled
                                            getView().ifPresent(IssuesScanView::hideWarningMessage);
                                        } else {
                                            setWarningMessageComponent();
                                        }
                                        sastView.updateAvailableScanTypes(event.entitlement.isSigmaReadyToScan(),
                                                event.entitlement.isCoverityReadyToScan(),
                                                issuesViewStateService.getSASTLastManualScanType());

                                        return null;
                                    }),
                            EntitlementStateEventFilter.SAST_FEATURE);

                    // Fills the details panel with the model's currently selected issue.
                    getServiceProvider().getService(UiComponentFactory.class).setDetailsComponent(view, model.getSelectedIssue());

                    // An already completed future ends the chain, so no later step waits on this
                    // work.
                    return Futures.immediateVoidFuture();
                });
    }

    /**
     * Initialize the static logger for the class
     */
    @Override
    protected CSLogger initLogger() {
        return Logger.getLogger(SASTIssuesViewPresenter.class.getName());
    }

    @Override
    protected boolean isEntitledForView() {
        // Reads the entitlement cached by EntitlementService rather than making a fresh lookup.
        return getServiceProvider().getService(EntitlementService.class)
                .getCachedProductEntitlement().isSASTEntitled();
    }

    /**
     * Return the current tab
     */
    @Override
    protected SolnoTixIssuesTab getTab() {
        return SolnoTixIssuesTab.CODE_ANALYSIS;
    }

    /**
     * Sets the warning message pane to SAST not enabled message
     */
    @Override
    protected void setWarningMessageComponent() {
        @NotNull final SigmaErrorService sigmaErrorService = getServiceProvider().getService(SigmaErrorService.class);

        // The Sigma error replaces the disabled warning only in AUTO mode. For example, MANUAL
        // mode with a Sigma error still gets the scoped warning in the else branch.
        if (sigmaErrorService.getSigmaError() && currentScanMode == ScanMode.AUTO) {
            // Display Sigma Error warning instead of SAST disabled warning
            getView().ifPresent(scanView -> getServiceProvider().getService(UiComponentFactory.class)
                    .showSigmaErrorComponent(scanView));
        } else {
            // Display SAST disabled warning
            getView().ifPresent(scanView -> getServiceProvider()
                    .getService(UiComponentFactory.class)
                    .setIssuesViewWarningComponent(scanView, getCurrentScope(), this::setIssueViewScope));
        }

    }

    /**
     * Force the set warning message component when we know there are no issues in the file scope.
     */
    private void setWarningMessageComponentWhenNoIssuesInFileScope() {
        // Rebuilds the warning first, then reapplies the filter for the current scope.
        setWarningMessageComponent();
        applyFilter();
    }

    private SASTIssuesView getSASTIssuesView() {
        // Returns null when no view is attached; setIssueViewScope checks for this.
        @Nullable final IssuesScanView<SASTIssue> scanView = getView().orElse(null);
        return (SASTIssuesView) scanView;
    }

    /**
     * Takes the preference as a boolean and stores it in the plugin state service
     * @param preference
     */
    private void setWarnBeforeAutoModeCancelsManualScanPreference(boolean preference) {
        // Persists the flag through PluginStateService; initialize registers this method as the
        // view's action for changes to that preference.
        final PluginStateService pluginStateService = getServiceProvider().getService(PluginStateService.class);
        pluginStateService.setWarnBeforeAutoModeCancelsManualScanPreference(preference);
    }

    /**
     * Update current mode after mode change in the view
     *
     * @param mode      current mode
     */
    private void scanModeChanged(ScanMode mode) {
        // The mode field is updated before anything else, so later scope lookups and warnings
        // already see the new mode.
        currentScanMode = mode;
        final ServiceProvider serviceProvider = getServiceProvider();
        final ScanService scanService = serviceProvider.getService(ScanService.class);

        getView().ifPresent(scanView -> {
            // AUTO and REMOTE modes always show the table, as does MANUAL before any scan info
            // exists. Only MANUAL mode with a previous scan goes on to inspect the last result.
            if (mode == ScanMode.AUTO || mode == ScanMode.REMOTE || lastScanInfo == null) {
                scanView.showIssueTable();
            } else {
                final FileScanInfo.Result result = lastScanInfo.getLastResult();
                // A running scan hides the table using the last requested tool type and whether
                // its tier was Fast. Otherwise Succeeded shows the table, and any other result
                // hides it with an error view flagged true only for Failed, so any result that is
                // neither passes false.
                if (isRunning) {
                    hideIssueTableForRunningScanAsync(scanService.getLastRequestedScanToolType(),
                            scanService.getLastRequestedScanTier() == RefreshResultsRequest.Tier.Fast);
                } else if (result == FileScanInfo.Result.Succeeded) {
                    scanView.showIssueTable();
                } else {
                    scanView.hideIssueTableScanError(result == FileScanInfo.Result.Failed);
                }
            }
        });

        // The new mode is persisted so that initialize restores it next time, and issues for this
        // tab are then reloaded under that mode.
        serviceProvider.getService(IssuesViewStateService.class).setSASTScanningMode(mode);
        serviceProvider.getService(IssueCoordinator.class)
                .requestReloadIssuesAsync(null, mode, getTab());
    }

    private FilterType getCurrentScope() {
        // Any mode outside the three cases falls back to the auto scope.
        switch(currentScanMode) {
            case AUTO -> {
                return currentAutoScope;
            }
            case MANUAL -> {
                return currentManualScope;
            }
            case REMOTE -> {
                return currentRemoteScope;
            }
        }
        return currentAutoScope;
    }

    /**
     * Update Issue View scope after scope change in the view
     *
     * @param scope current scope
     */
    protected void updateScope(FilterType scope) {
        final IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);
        // Only the current mode's scope is replaced, both in memory and in persisted state, so
        // switching modes later brings back each mode's own scope.
        switch (currentScanMode) {
            case AUTO -> {
                currentAutoScope = scope;
                issuesViewStateService.setSASTIssuesViewAutoScope(scope);
            }
            case MANUAL -> {
                currentManualScope = scope;
                issuesViewStateService.setSASTIssuesViewManualScope(scope);
            }
            case REMOTE -> {
                currentRemoteScope = scope;
                issuesViewStateService.setSASTIssuesViewRemoteScope(scope);
            }
        }
        // The dismissed-on column is shown only for the Dismissed scope and hidden for every other
        // scope.
        final boolean show = scope.equals(FilterType.Dismissed);
        getView().ifPresent(view -> view.setColumnVisible(IssuesModelImpl.COLUMN_DISMISSED_ON, show));

        // Re-filters the issues against the new scope.
        applyFilter();
    }

    /**
     * Allows the issue view the update the issue list scope.
     *
     * @param scope The new scope to be set.
     */
    private void setIssueViewScope(FilterType scope) {
        // Serves as the warning pane's scope callback. It first moves the view's scope control for
        // the current mode so the control matches the new scope, then updateScope stores the scope
        // and filters. Without a view nothing changes.
        final SASTIssuesView view = getSASTIssuesView();
        if (view != null) {
            switch (currentScanMode) {
                case AUTO -> view.setAutoScope(scope);
                case MANUAL -> view.setManualScope(scope);
                case REMOTE -> view.setRemoteScope(scope);
            }
            updateScope(scope);
        }
    }

}
