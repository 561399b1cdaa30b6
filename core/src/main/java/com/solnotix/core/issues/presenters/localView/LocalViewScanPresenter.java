package com.solnotix.core.issues.presenters.localView;

import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.CancelRequest;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.editor.service.EditorEvent;
import com.solnotix.core.editor.service.EditorEventService;
import com.solnotix.core.editor.service.EditorEventType;
import com.solnotix.core.issues.LocalViewScansCoordinator;
import com.solnotix.core.issues.models.ScanConfigDropdownModel;
import com.solnotix.core.issues.views.localView.LocalViewScanHeader;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.converters.scan.ScanTypeConverter;
import com.solnotix.core.models.converters.scan.ScanTypeToToolTypeConverter;
import com.solnotix.core.models.converters.scan.controller.ScanModeToTierConverter;
import com.solnotix.core.models.converters.tool.ToolTypeConverter;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.tools.ToolType;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.scan.service.ScanStateChangedEvent;
import com.solnotix.core.scan.service.ScanStateService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.product.EntitlementStateEventListener;
import com.solnotix.core.services.events.types.scanConfig.ScanConfigStateEventFilter;
import com.solnotix.core.services.events.types.scanConfig.ScanConfigStateEventListener;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.adapters.EmptyBiConsumer;
import com.solnotix.core.utils.adapters.EmptyConsumer;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Presenter for the one-off scan header.
 */
public class LocalViewScanPresenter extends AbstractViewPresenter<LocalViewScanHeader, Model> {

    private static final CSLogger logger = Logger.getLogger(LocalViewScanPresenter.class.getName());

    /**
     * Kept as passed in, so UI code can use it directly rather than through getView().
     */
    private final LocalViewScanHeader scanHeaderView;
    /**
     * Created in initialize on the main thread and null before that. scanModeChanged,
     * updateDropdownState and startScan all dereference it.
     */
    private ScanConfigDropdownPresenter scanConfigDropdownPresenter;
    /**
     * Used to report back the change in scan mode to a component.
     */
    private Consumer<ScanModeV2> scanModeChangedCallback = new EmptyConsumer<>();
    /**
     * Used to report back that a scan has been started.
     */
    private BiConsumer<String, ScanType> scanStartedCallback = new EmptyBiConsumer<>();
    /**
     * Job id of the running manual scan, taken from scan state events. It is null when no scan is
     * running or the last one completed.
     */
    private String currentScanJobId = null;
    /**
     * Set only when a scan is started, so it names the last started config, not the current
     * dropdown selection.
     */
    private String currentScanConfig = null;

    /**
     * False until the first entitlement event arrives, so the scan button stays disabled until
     * then.
     */
    private boolean isEntitledToScan = false;

    public LocalViewScanPresenter(@NotNull final ServiceProvider serviceProvider, @NotNull final LocalViewScanHeader view) {
        // This presenter has no model. Scan mode and the selected config are read from
        // IssuesViewStateService.
        super(serviceProvider, view, null);

        this.scanHeaderView = view;
    }

    @Override
    public void initialize() {
        super.initialize();
        // All wiring runs on the main thread. The dropdown presenter is created before any
        // subscription, so handlers that reach updateDropdownState or scanModeChanged find it set.
        Fluent.beginOnMainThread().thenAsync(x -> {
            scanHeaderView.setScanModeChangedAction(this::scanModeChanged);
            scanHeaderView.setScanActions(this::startScan, this::cancelScan);

            ScanConfigDropdownModel model = new ScanConfigDropdownModel();
            model.setSelectedScanConfig(this.getServiceProvider().getService(IssuesViewStateService.class).getLocalViewSelectedScanConfig());
            scanConfigDropdownPresenter = new ScanConfigDropdownPresenter(this.getServiceProvider(), scanHeaderView.getScanConfigDropdownComponent(), model);
            // Starts disabled. scanModeChanged at the end enables it if the stored mode is MANUAL.
            scanConfigDropdownPresenter.setEnabled(false);
            scanConfigDropdownPresenter.setScanConfigChangedAction(this::scanConfigChanged);

            ScanStateService scanStateService = serviceProvider.getService(ScanStateService.class);
            scanStateService.subscribe(this::onScanStateChanged);

            EditorEventService editorEventService = serviceProvider.getService(EditorEventService.class);
            editorEventService.subscribe(this::onEditorEvent);

            // Subscribe to ScanConfig events so we can check for configurations
            this.getServiceProvider().getService(PluginEventService.class)
                    .addPluginEventListener((ScanConfigStateEventListener) scanConfigStateEvent -> updateManualScanControlsState(), Set.of(ScanConfigStateEventFilter.values()));

            // Subscribe to EntitlementStateEvent events so we know when to re-check entitlements
            this.getServiceProvider().getService(PluginEventService.class)
                    .addPluginEventListener((EntitlementStateEventListener) this::handleEntitlementEvent, EntitlementStateEventFilter.ALL_PRODUCTS);

            // Applying the stored mode once writes it back, runs the control check and fires
            // scanModeChangedCallback with it.
            ScanModeV2 scanMode = this.getServiceProvider().getService(IssuesViewStateService.class).getLocalViewScanMode();
            scanModeChanged(scanMode);

            return Futures.immediateVoidFuture();
        });
    }

    @Override
    protected void initView(Model model) {
        super.initView(model);
    }

    /**
     * Callback used to report back to the parent component that the scan mode changed.
     * @param callback method to invoke when the scan mode changes.
     */
    public void setScanModeChangedCallback(Consumer<ScanModeV2> callback) {
        // Replaces the no-op default. It is called on every mode change, including the one made
        // during initialize.
        scanModeChangedCallback = callback;
    }

    /**
     * Callback used to report back to the parent component that a scan has been started.
     * @param callback method to invoke when a new scan is started.
     */
    public void setScanStartedCallback(BiConsumer<String, ScanType> callback) {
        // Replaces the no-op default. It receives the started config name and its converted scan
        // type.
        scanStartedCallback = callback;
    }

    /**
     * Gets the current selected scan config.
     * @return scan config name
     */
    public String getCurrentScanConfig() { return currentScanConfig; }

    /**
     * Handler for pushed-in {@link EntitlementStateEvent}.
     */
    private void handleEntitlementEvent(EntitlementStateEvent entitlementStateEvent) {
        // The entitlement is stored before the control check, which reads the field.
        final boolean isEntitled = entitlementStateEvent.entitlement.isLocalViewEntitledToScan();
        setEntitlement(isEntitled);
        updateManualScanControlsState();
        updateDropdownState();
    }

    /**
     * Sets the entitlement as reported by the {@link EntitlementStateEvent} event.
     * @param isEntitled If the user is entitled to scan for local view
     */
    private void setEntitlement(final boolean isEntitled) {
        this.isEntitledToScan = isEntitled;
    }

    /**
     * Called when the user changes the scan mode.
     * @param mode Scan mode
     */
    private void scanModeChanged(ScanModeV2 mode) {
        IssuesViewStateService issuesViewStateService = this.getServiceProvider().getService(IssuesViewStateService.class);
        issuesViewStateService.setLocalViewScanMode(mode);
        updateManualScanControlsState();
        // The config dropdown is only usable in manual mode.
        scanConfigDropdownPresenter.setEnabled(mode == ScanModeV2.MANUAL);
        scanModeChangedCallback.accept(mode);
    }

    /**
     * Called when the scan config changes.
     */
    private void scanConfigChanged() {
        updateManualScanControlsState();
    }

    private void updateDropdownState() {
        IssuesViewStateService issuesViewStateService = this.getServiceProvider().getService(IssuesViewStateService.class);
        ScanModeV2 currentScanMode = issuesViewStateService.getLocalViewScanMode();
        // The dropdown view is refreshed before its enabled state is set again.
        scanConfigDropdownPresenter.updateView();
        scanConfigDropdownPresenter.setEnabled(currentScanMode == ScanModeV2.MANUAL);
    }

    /**
     * Updates the UI to reflect the currently selected scan mode, availability of scan configs, and the entitlement.
     */
    private void updateManualScanControlsState() {
        // Each failing check disables the scan button with its own tooltip. It then returns a
        // cancelled future instead of handing a value to the next stage. The last stage enables
        // the button only after all checks pass.
        ScanConfigurationService scanConfigurationService = this.getServiceProvider().getService(ScanConfigurationService.class);
        IssuesViewStateService issuesViewStateService = this.getServiceProvider().getService(IssuesViewStateService.class);

        // Mode and config id are read once on the calling thread, so the background stages use the
        // values from the time of the call.
        ScanModeV2 scanMode = issuesViewStateService.getLocalViewScanMode();
        String configId = issuesViewStateService.getLocalViewSelectedScanConfig();

        // check current entitlements and update the view
        scanHeaderView.setEntitledToScan(isEntitledToScan);

        // no need to continue if we're not entitled to scan
        if (!isEntitledToScan) {
            // Without entitlement, no config lookup is made at all.
            doUpdateManualScanControlsState(scanMode, false, Messages.getMessage("WarningMessageComponentEntitlementNoEntitlements"));
            return;
        }

        // Lookups run on a background thread. Every view change goes through
        // doUpdateManualScanControlsState, which moves back to the main thread.
        Fluent.beginOnBackgroundThread()
                .thenAsync(x -> {
                    // first, get our configs
                    return scanConfigurationService.anyScanConfigsAvailable();
                })
                .thenAsync(configsAvailable -> {
                    if (!configsAvailable) {
                        // Do not allow scanning if no configs are available
                        doUpdateManualScanControlsState(scanMode, false, Messages.getMessage("LocalView_NoScanConfigsTooltip"));

                        return Futures.immediateCancelledFuture();
                    }

                    return scanConfigurationService.getScanConfigForId(configId);
                })
                .thenAsync(selectedScanConfigResult -> {
                    // check to see if there's a scan config available for Active File if an Active File is open
                    EditorService editorService = serviceProvider.getService(EditorService.class);
                    // The value is read before the error check but only used after it.
                    ScanConfig config = selectedScanConfigResult.value();

                    if (selectedScanConfigResult.hasError()) {
                        logger.error("Encountered an error while trying to retrieve the scan config for the selected Local View scan config ID (" + configId + "). Error: " + selectedScanConfigResult.errorMessage());
                        doUpdateManualScanControlsState(scanMode, false, Messages.getMessage("LocalView_ErrorCheckingScanConfigs"));
                        return Futures.immediateCancelledFuture();
                    } else if (config == null) {
                        // No error but no config means the stored id matched nothing.
                        logger.error("No scan config was found that matched the selected Local View scan config ID: " + configId + ". This suggests something in the plug-in is out-of-sync.");
                        doUpdateManualScanControlsState(scanMode, false, Messages.getMessage("LocalView_ErrorCheckingScanConfigs"));

                        return Futures.immediateCancelledFuture();
                    } else //noinspection ConstantConditions
                        if (config.getScanMode().getMode() == ScanConfig.ScanMode.Mode.ActiveFile && editorService.getCurrentEditorFileResource() == null) {
                            // Do not allow scanning if Active File is the type of scan config being run but no active editor file exists
                            doUpdateManualScanControlsState(scanMode, false, Messages.getMessage("LocalView_NoActiveFileTooltip"));

                            return Futures.immediateCancelledFuture();
                        }

                    return Futures.immediateVoidFuture();
                })
                .thenAsync(x -> {
                    // all checks passed; enable the manual scan button
                    doUpdateManualScanControlsState(scanMode, true, Messages.getMessage("LocalView_RunAScanToolTip"));
                    return Futures.immediateVoidFuture();
                });
    }

    /**
     * Updates the Local View scan controls based on parameters passed in.
     * @param scanMode scan mode (manual, on-save)
     * @param enableManualScanButton if the manual scan button on the header area is enabled
     * @param buttonMessage the tooltip message for the scan button
     */
    private void doUpdateManualScanControlsState(ScanModeV2 scanMode, boolean enableManualScanButton, String buttonMessage) {
        // Each call posts its own update, so when checks overlap the view shows whichever update
        // runs last.
        Fluent.beginOnMainThread().thenAsync(x -> {
            scanHeaderView.updateManualScanControlsState(scanMode, enableManualScanButton, buttonMessage);

            return Futures.immediateVoidFuture();
        });
    }

    /**
     * Start a scan, using the scan configuration that is currently selected in the view.
     */
    private void startScan() {
        IssuesViewStateService issuesViewStateService = this.getServiceProvider().getService(IssuesViewStateService.class);
        // Read on the calling thread. The config name passed to the coordinator below comes from
        // the dropdown presenter instead.
        String selectedScanConfigId = issuesViewStateService.getLocalViewSelectedScanConfig();

        // retrieve the scan config for the selected ID before starting the scan
        Fluent.beginOnBackgroundThread().thenAsync(x -> getServiceProvider().getService(ScanConfigurationService.class).getScanConfigForId(selectedScanConfigId))
                .thenAsync(scanConfigResult -> {
                    ScanConfig scanConfig = scanConfigResult.value();
                    ScanType scanType = null;

                    // the scan is only started if the scan config, its scan type and the matching tool type are available
                    if (!scanConfigResult.hasError() && scanConfig != null) {
                        // Set before the type conversions, so it changes even when a conversion
                        // returns null and no scan starts.
                        currentScanConfig = scanConfigDropdownPresenter.getSelectedScanConfig();
                        ScanTypeConverter converter = new ScanTypeConverter();
                        scanType = converter.convert(scanConfig.getScanType().getType());

                        if (scanType != null) {
                            ToolType toolType = new ScanTypeToToolTypeConverter().convert(scanType);
                            if (toolType != null) {
                                EditorService editorService = serviceProvider.getService(EditorService.class);
                                // Only used when the config is an ActiveFile scan.
                                Resource currentResource = editorService.getCurrentEditorFileResource();

                                serviceProvider.getService(LocalViewScansCoordinator.class)
                                        .startScan(
                                                currentScanConfig,

                                                // if this is an active file scan, only pass the active file; otherwise
                                                // pass no resources.
                                                scanConfig.getScanMode().getMode() == ScanConfig.ScanMode.Mode.ActiveFile ?
                                                        ImmutableSet.of(currentResource) :
                                                        ImmutableSet.of(),
                                                new ScanModeToTierConverter().convert(scanConfig.getScanMode().getMode()),
                                                RefreshResultsRequest.Trigger.UserRequested,
                                                new ToolTypeConverter().convertBack(toolType));

                                // Reported only after the coordinator has been asked to start the
                                // scan.
                                scanStartedCallback.accept(currentScanConfig, scanType);
                                return MoreFutures.immediateNull();
                            }
                        }
                    }

                    // Reached on a lookup error, a missing config, or a scan or tool type that
                    // does not convert. The FAILED event below is MANUAL and COMPLETE. Through
                    // this presenter's own ScanStateService subscription it also resets the header
                    // state and clears currentScanJobId.
                    if (scanConfigResult.hasError()) {
                        logger.error("Unable to start scan. There was an error retrieving the scan config that matched the selected Local View scan config ID (" + selectedScanConfigId + "). Error: " + scanConfigResult.errorMessage());
                    } else {
                        logger.error("Unable to start scan. No scan config was found that matched the selected Local View scan config ID: " + selectedScanConfigId + ". This suggests something in the plug-in is out-of-sync.");
                    }

                    // report the failed scan so the user sees the error; the scan type may still be null here.
                    //noinspection ConstantConditions
                    getServiceProvider().getService(ScanStateService.class).raise(
                            new ScanStateChangedEvent(
                                    null,
                                    scanType,
                                    ScanState.COMPLETE,
                                    ScanResult.FAILED,
                                    ScanModeV2.MANUAL,
                                    Messages.getMessage("LocalView_ErrorRunningScan"),
                                    false));

                    return MoreFutures.immediateNull();
                });
    }

    /**
     * Cancel a running scan, if any.
     */
    private void cancelScan() {
        // currentScanJobId is read when the background task runs, not when Cancel was pressed.
        // Nothing is sent when the controller has no analysis service.
        Fluent.beginOnBackgroundThread().thenAsync(x -> {
            serviceProvider.getService(ControllerClientService.class).getAnalysisService().ifPresent(
                    analysisService -> {
                        CancelRequest request = CancelRequest.newBuilder().addJobs(currentScanJobId).build();
                        analysisService.cancelJobs(request);
                    });

            return MoreFutures.immediateNull();
        });
    }

    /**
     * Handle scan state changes.
     * @param event Scan state changed event.
     */
    private void onScanStateChanged(ScanStateChangedEvent event) {
        // Only manual scans drive the header. Scans in other modes are ignored here.
        if (event.scanMode() == ScanModeV2.MANUAL) {
            // update the scan button to reflect the current scan state
            Fluent.beginOnMainThread().thenAsync(x -> {
                scanHeaderView.setScanState(event.scanState());
                return Futures.immediateVoidFuture();
            });

            // update the job id based on the current scan state
            if (event.scanState() == ScanState.COMPLETE) {
                // After completion, cancelScan has no job id to send.
                currentScanJobId = null;
            } else {
                currentScanJobId = event.jobId();
            }
        }
    }

    /**
     * Handle an [editor file opened | editor file closed (to no file)] event.
     *
     * @param event Editor event.
     */
    private void onEditorEvent(EditorEvent event) {
        // && binds tighter than ||, so this reads: a file opened, or a file closed with no new
        // file. Either one can change whether an Active File scan is possible.
        if (event.eventType() == EditorEventType.FILE_OPENED ||
                // a closed file only matters when no other file is left open
                event.eventType() == EditorEventType.FILE_CLOSED && event.newFile() == null) {
            updateManualScanControlsState();
        }
    }
}
