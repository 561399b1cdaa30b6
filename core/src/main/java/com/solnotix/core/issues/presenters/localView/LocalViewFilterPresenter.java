/*
 * Drives the filter header of a local issues view: it loads the list of historical scan results,
 * keeps one of them selected, and updates the header's search box, scan selector, running-scan
 * text and compare-with section (reference branch and diff type). initialize reads saved state
 * from IssuesViewStateService, connects the header's callbacks to private handlers in this class,
 * and restores the saved selection and scan mode. The historical scan list is one shared future.
 * getHistoricalScanList creates it on first use and refreshHistoricalScans replaces it. Most
 * methods reach it through getSelectedHistoricalScan, which falls back to the first entry of the
 * list. Lookups run in Fluent chains on a background thread, and view calls are wrapped in
 * main-thread steps; the owner registers consumers through the setters and passes scan events to
 * setScanRunning and onScanStateChanged.
 */
package com.solnotix.core.issues.presenters.localView;

import com.solnotix.core.diff.models.ReferenceBranch;
import com.solnotix.core.diff.models.ReferenceBranchesPage;
import com.solnotix.core.issues.services.IssueSourcesService;
import com.solnotix.core.issues.views.localView.LocalViewFilterHeader;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.scan.HistoricalScan;
import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.scan.ScansCoordinator;
import com.solnotix.core.scan.service.ScanStateChangedEvent;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnstableApiUsage"})
public class LocalViewFilterPresenter extends AbstractViewPresenter<LocalViewFilterHeader, Model> {
    private static final CSLogger logger = Logger.getLogger(LocalViewFilterPresenter.class.getName());
    // Debounce window in milliseconds. onUserSearchCallback runs only after this long without a
    // new keystroke, because each keystroke cancels the pending run and schedules a new one.
    private static final long USER_SEARCH_DEBOUNCE_DELAY = 750L;
    // This is the same object handed to the base class, kept with its concrete header type so
    // header-specific methods can be called on it.
    private final LocalViewFilterHeader filterHeaderView;

    // Consumers that the owner registers through the setters below. Each one stays null until its
    // setter is called.
    private Consumer<HistoricalScan> historicalScanSelectedCallback = null;
    private Consumer<String> errorCallback = null;
    private Consumer<String> onScanDetailsLinkCallback = null;
    private Runnable onUserSearchCallback = null;
    private Consumer<IssueDiffType> onIssueDiffTypeChangedCallback = null;
    private Consumer<ReferenceBranch> onReferenceBranchChangedCallback = null;

    // Pending or loaded list of historical scans; null until first loaded.
    private ListenableFuture<Result<List<HistoricalScan>>> historicalScanList = null;

    // Contains the currently selected historical scan, if any.
    private final AtomicReference<HistoricalScan> selectedHistoricalScan = new AtomicReference<>();
    // Guards the check-then-default step in getSelectedHistoricalScan. The AtomicReference makes a
    // single read or write atomic, but not a null test followed by a set, so
    // setSelectedHistoricalScan and clearSelectedHistoricalScan take this lock as well.
    private final ReentrantLock selectedHistoricalScanLock = new ReentrantLock();

    // Last mode passed to setScanMode. In AUTO, getHistoricalScanList cancels its result instead
    // of returning a list, and onScanStateChanged acts only when this is MANUAL.
    private ScanModeV2 scanMode = null;
    // Type of the manual scan now running, taken from the last MANUAL event that was not COMPLETE
    // and cleared again on COMPLETE. It is compared with the selected scan's type to decide
    // whether to show running text instead of results.
    private ScanType runningManualScanType = null;
    // Set to true when a started scan takes over the view (setScanRunning), or when the selected
    // scan's type is the running type. On completion, onScanStateChanged reads it to decide
    // whether to move to the new results, and then resets it.
    private boolean showResultsForFirstOfTypeScanPartA = false;
    // Config name of a scan that started with no earlier historical scan for that config.
    // setScanMode shows running text for it, and it is cleared when the scan completes.
    private String firstTimeRunningConfig = null;
    // The pending debounced search run. It is replaced on every change to the search string.
    private ListenableScheduledFuture<Void> scheduledUserSearchIssueRefresh = null;

    public LocalViewFilterPresenter(@NotNull ServiceProvider serviceProvider, @NotNull LocalViewFilterHeader view) {
        super(serviceProvider, view, null);
        // Callback wiring and restoring saved state happen in initialize, not here.
        filterHeaderView = view;
    }

    @Override
    protected void initialize() {
        super.initialize();
        IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);

        // The saved search text and diff type are restored into the header before any header
        // callbacks are registered below.
        filterHeaderView.setUserSearchString(issuesViewStateService.getLocalViewUserSearchString());
        filterHeaderView.setSelectedDiffType(issuesViewStateService.getLocalViewDiffType());

        // The header pulls its data through these supplier references and reports user actions
        // through these handlers; every one of them points back into this presenter.
        filterHeaderView.setGetHistoricalScansCallback(this::getHistoricalScanList);
        filterHeaderView.setHistoricalScanSelectedCallback(this::onHistoricalScanSelected);
        filterHeaderView.setOnScanDetailsLinkClickedCallback(this::onScanDetailsLinkClicked);
        filterHeaderView.setOnUserSearchStringChangedCallback(this::onUserSearchStringChanged);

        filterHeaderView.setGetReferenceBranchNamesCallback(this::getReferenceBranchNames);
        filterHeaderView.setReferenceBranchSelectedCallback(this::onReferenceBranchSelected);
        filterHeaderView.setDiffTypeSelectedCallback(this::onDiffTypeSelected);

        // Re-selects the saved config. onHistoricalScanSelected returns at once for a null or
        // empty id, and falls back to the newest scan when the id matches no loaded scan.
        String selectedHistoricalScanConfigId = issuesViewStateService.getLocalViewSelectedHistoricalScanConfigId();
        this.onHistoricalScanSelected(selectedHistoricalScanConfigId);

        ScanModeV2 scanMode = issuesViewStateService.getLocalViewScanMode();
        // setScanMode stores the mode before it starts any chain, so getHistoricalScanList sees
        // the restored mode.
        setScanMode(scanMode);
        if (scanMode == ScanModeV2.MANUAL) {
            // Refreshes the compare-with section quietly (false means a failure is logged but not
            // shown). setScanMode's MANUAL path also does this when a scan is selected.
            refreshReferenceBranch(false);
        }
    }

    /**
     *
     * @param scanMode new scan mode for the filter presenter
     */
    public void setScanMode(ScanModeV2 scanMode) {
        // Stored before branching because getHistoricalScanList reads scanMode, and the MANUAL
        // chain below reaches it through getSelectedHistoricalScan.
        this.scanMode = scanMode;
        // AUTO only changes the header: the search box is enabled and the compare-with section is
        // hidden. No scan list is fetched, since getHistoricalScanList would cancel in this mode
        // anyway.
        if (this.scanMode == ScanModeV2.AUTO) {
            // Switch to AUTO mode.
            Fluent
                    .beginOnMainThread()
                    .thenAsync(unused -> {
                                filterHeaderView.setScanModeToAuto();
                                filterHeaderView.setUserSearchBoxEnabled(true);
                                filterHeaderView.setCompareWithSectionVisibility(false, false);
                                return Futures.immediateVoidFuture();
                            }

                    );
        } else {
            // Switch to MANUAL mode.
            Fluent
                    .beginOnBackgroundThread()
                    .thenAsync(unused -> getSelectedHistoricalScan())
                    .thenAsync(input -> {
                                // The selected scan was resolved on the background chain,
                                // defaulting to the newest one. All view changes for MANUAL mode
                                // then happen in one main-thread step.
                                HistoricalScan selectedHistoricalScan = input;
                                return Fluent
                                        .beginOnMainThread()
                                        .thenAsync(unused -> {
                                            filterHeaderView.setScanModeToManual(selectedHistoricalScan);

                                            // A null selection means the loaded list was empty, so
                                            // the header shows the no-results message and
                                            // searching is disabled.
                                            if (selectedHistoricalScan == null) {
                                                setNoHistoricalScansAvailable();
                                                filterHeaderView.setUserSearchBoxEnabled(false);
                                            } else {
                                                // Running text replaces the results when the
                                                // selected scan's type equals the running manual
                                                // type, or when some config is running for the first
                                                // time. For example, if a scan of type X is running
                                                // and a type X scan is selected, the running text is
                                                // shown and search stays disabled until the scan
                                                // completes.
                                                if (runningManualScanType == selectedHistoricalScan.scanType()
                                                        || firstTimeRunningConfig != null) {

                                                    // firstTimeRunningConfig takes priority because that
                                                    // config has no historical entry yet, so the
                                                    // selected scan would name a different config.
                                                    String configName = (firstTimeRunningConfig != null)  ? firstTimeRunningConfig : selectedHistoricalScan.scanConfigId();
                                                    displayScanRunningText(configName);

                                                    filterHeaderView.setUserSearchBoxEnabled(false);
                                                }
                                                else {
                                                    // No related scan is running, so the selected scan's
                                                    // link is shown and search is enabled.
                                                    updateSelectedHistoricalScanInView(selectedHistoricalScan);
                                                    filterHeaderView.setUserSearchBoxEnabled(true);
                                                }

                                                // Runs in both branches. refreshReferenceBranch
                                                // hides the section itself when diffing isn't
                                                // possible, including while certain scan types run
                                                // or when the selected scan didn't succeed.
                                                refreshReferenceBranch(false);
                                            }

                                            return Futures.immediateVoidFuture();
                                        })
                                        .toFuture();
                            }
                    );
        }
    }

    /**
     * Called when a config shifts to a scan executing state. Used to re-draw the UI to inform the user that a scan
     * has been started.
     */
    public void setScanRunning(String configName, ScanType scanType) {
        // Saves the running config and type first, so the state service points at the new config
        // before the asynchronous lookup finishes.
        final IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);
        issuesViewStateService.setLocalViewSelectedHistoricalScanConfigId(configName);
        issuesViewStateService.setLocalViewScanType(scanType);

        // Looks for an existing historical scan of this config. Its presence decides between the
        // first-run path and a normal selection.
        Fluent
                .beginOnBackgroundThread()
                .thenAsync(unused -> getAvailableHistoricalScanByConfigId(configName))
                .thenAsync(input -> {
                    HistoricalScan lastScanOfType = input;
                     // If a scan hasn't ran before, a HistoricalScan for this config doesn't exist.
                    if (lastScanOfType == null) {
                        // First run of this config: running text is shown, and the name is
                        // recorded so that setScanMode keeps showing running text for it until
                        // COMPLETE clears it.
                        displayScanRunningText(configName);

                        firstTimeRunningConfig = configName;

                        return Fluent
                                .beginOnMainThread()
                                .thenAsync(unused -> {
                                    filterHeaderView.setUserSearchBoxEnabled(false);
                                    filterHeaderView.setCompareWithSectionVisibility(false, false);
                                    return Futures.immediateVoidFuture();
                                })
                                .toFuture();
                    }

                    // The config has earlier results, so it becomes the selection. This saves
                    // state, updates the view and notifies historicalScanSelectedCallback.
                    setSelectedHistoricalScan(lastScanOfType);
                    return Futures.immediateVoidFuture();
                })
                .thenAsync(unused -> getSelectedHistoricalScan())
                .thenAsync(input -> {
                    // Re-reads the selection, which is either the scan set above or the selection
                    // already in place.
                    HistoricalScan selectedHistoricalScan = input;
                    final boolean whetherToSwitchToNewScanData = issuesViewStateService.getLocalViewSwitchToProgressAfterStartingScan();
                    // The running scan takes over the view when the user chose to switch to new
                    // scan data, when nothing is selected, or when the selection already belongs
                    // to the running config. The flag records this, so onScanStateChanged switches
                    // to the new results on completion.
                    if (whetherToSwitchToNewScanData || selectedHistoricalScan == null || (selectedHistoricalScan.scanConfigId().equals(configName))) {
                        showResultsForFirstOfTypeScanPartA = true;
                        displayScanRunningText(configName);

                        return Fluent
                                .beginOnMainThread()
                                .thenAsync(unused -> {
                                    filterHeaderView.setCompareWithSectionVisibility(false, false);
                                    return Futures.immediateVoidFuture();
                                })
                                .toFuture();
                    }

                    // Otherwise the user's selection of another config stays as it is.
                    return Futures.immediateVoidFuture();
                });
    }

    private void displayScanRunningText(String configName) {
        // Carries the "earlier scans exist" flag from the background step to the main-thread and
        // final steps, because a captured local must be effectively final.
        AtomicBoolean previousScansPresent = new AtomicBoolean();
        Fluent
                .beginOnBackgroundThread()
                .thenAsync(unused -> getHistoricalScanList())
                .thenAsync(unused -> {
                    final List<HistoricalScan> historicalScans = (List<HistoricalScan>) unused;
                    // The header uses this flag, together with the config name and a tooltip built
                    // from it, to set up its running-scan display.
                    previousScansPresent.set(!historicalScans.isEmpty());

                    return Fluent
                            .beginOnMainThread()
                            .thenAsync(unused2 -> {
                                filterHeaderView.setManualScanRunning(configName, MessageFormat.format(Messages.getMessage("LocalView_RunningManualScan_ToolTop"), configName), previousScansPresent.get());
                                return Futures.immediateVoidFuture();
                            })
                            .toFuture();
                })
                .thenAsync(unused -> {
                    // The search tooltip is only updated when earlier scans exist, since
                    // updateSearchBoxToolTip reads the type of the selected scan.
                    if (previousScansPresent.get()) {
                        updateSearchBoxToolTip();
                    }
                    return Futures.immediateVoidFuture();
                });

    }

    public void setSelectedHistoricalScan(@NotNull HistoricalScan historicalScan) {
        // The lock is held only for the write, so it cannot interleave with the check-and-default
        // in getSelectedHistoricalScan.
        selectedHistoricalScanLock.lock();
        try {
            selectedHistoricalScan.set(historicalScan);
        }
        finally {
            selectedHistoricalScanLock.unlock();
        }

        // True only when the chosen scan's type equals the manual scan type now running.
        boolean isRunningType = runningManualScanType == historicalScan.scanType();

        // Overwritten on every selection, so choosing a scan of a type that isn't running clears a
        // flag set earlier.
        showResultsForFirstOfTypeScanPartA = isRunningType;

        // Saves the choice so initialize can restore it later through onHistoricalScanSelected.
        final IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);
        issuesViewStateService.setLocalViewSelectedHistoricalScanConfigId(historicalScan.scanConfigId());
        issuesViewStateService.setLocalViewScanType(historicalScan.scanType());

        // If the user selects a type of scan that's currently running, then show the "scan running" text
        // and disable the search box.
        if (isRunningType) {
            displayScanRunningText(historicalScan.scanConfigId());

            Fluent
                    .beginOnMainThread()
                    .thenAsync(unused -> {
                        // Disable search box & compare-with section.
                        filterHeaderView.setUserSearchBoxEnabled(false);
                        filterHeaderView.setCompareWithSectionVisibility(false, false);
                        return Futures.immediateVoidFuture();
                    });

        } else {
            // The scan isn't running, so its link and compare-with section are shown, and search
            // is enabled only if it succeeded.
            updateSelectedHistoricalScanInView(historicalScan);
        }

        updateSearchBoxToolTip();

        // The owner is notified last, after state is saved and the view updates are queued;
        // nothing happens if no consumer is registered.
        if (historicalScanSelectedCallback != null) {
            historicalScanSelectedCallback.accept(historicalScan);
        }
    }

    // Each setter replaces the previous consumer, so only one listener per event is kept.
    public void setHistoricalScanSelectedCallback(Consumer<HistoricalScan> action) {
        this.historicalScanSelectedCallback = action;
    }

    public void setErrorCallback(Consumer<String> action) {
        this.errorCallback = action;
    }

    public void setOnScanDetailsLinkCallback(Consumer<String> action) {
        this.onScanDetailsLinkCallback = action;
    }

    public void setOnUserSearchCallback(Runnable action) {
        this.onUserSearchCallback =  action;
    }

    public void setOnReferenceBranchChangedCallback(Consumer<ReferenceBranch> action) {
        this.onReferenceBranchChangedCallback = action;
    }

    public void setOnIssueDiffTypeChangedCallback(Consumer<IssueDiffType> action) {
        this.onIssueDiffTypeChangedCallback = action;
    }

    /**
     * Gets the currently selected historical scan for the view, selecting the most recent one if none is selected.
     * @return The currently selected historical scan.
     */
    public ListenableFuture<HistoricalScan> getSelectedHistoricalScan() {
        return Fluent
                .begin(getHistoricalScanList())
                .thenAsync(input -> {
                    List<HistoricalScan> historicalScans = input;

                    // With an empty list the result is null and the stored selection is left
                    // unchanged.
                    if (historicalScans.isEmpty()) {
                        // No information available.
                        return Futures.immediateFuture(null);
                    }

                    // Index 0 is treated as the most recent scan and becomes the default when
                    // nothing is selected.
                    HistoricalScan mostRecentScan =  historicalScans.get(0);
                    // Holding the lock around the test and the set means a scan selected at the
                    // same moment is not overwritten by this default.
                    selectedHistoricalScanLock.lock();
                    try {
                        if (selectedHistoricalScan.get() == null) {
                            selectedHistoricalScan.set(mostRecentScan);
                        }

                        // Returns the stored selection even if the current list doesn't contain
                        // it, for example a scan set before a refresh.
                        return Futures.immediateFuture(selectedHistoricalScan.get());
                    }
                    finally {
                        selectedHistoricalScanLock.unlock();
                    }
                })
                .toFuture();
    }

    /**
     * Gets a historical scan by its config ID.
     *
     * @param configName config ID to search for.
     * @return a historical scan using the passed-in config ID, if one exists.
     */
    public ListenableFuture<HistoricalScan> getAvailableHistoricalScanByConfigId(@NotNull String configName) {
        return Fluent
                .begin(getHistoricalScanList())
                .thenAsync(input -> {
                    List<HistoricalScan> historicalScans = input;

                    // Linear search that returns the first scan whose config id equals configName.
                    // The result is null when none matches, and this includes an empty list.
                    for (HistoricalScan scan: historicalScans) {
                        if (configName.equals(scan.scanConfigId())) {
                            return Futures.immediateFuture(scan);
                        }
                    }

                    return MoreFutures.immediateNull();
                })
                .toFuture();
    }

    /**
     * Gets a list of the current historical scans.
     * @return Information about the current historical scans, if any.
     */
    private ListenableFuture<List<HistoricalScan>> getHistoricalScanList() {
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync(unused -> {
                    // Loads the list on first use. After that, only refreshHistoricalScans
                    // replaces the shared future.
                    if (historicalScanList == null) {
                        // Should only occur the first time someone opens the local view.
                        this.refreshHistoricalScans(/* clearSelected: */ false);
                    }
                    return MoreFutures.immediateNull();
                })
                .thenAsync(unused -> historicalScanList)
                .thenAsync(input -> {
                    Result<List<HistoricalScan>> result = input;

                    // In AUTO mode the result is cancelled so dependent chains stop. The check
                    // comes after loading, so the load itself still runs.
                    if (scanMode == ScanModeV2.AUTO) {
                        return Futures.immediateCancelledFuture();
                    }

                    // On a load error the header shows a short message with the details,
                    // errorCallback receives the message, the error is logged, and the chain ends
                    // cancelled, so callers get no list.
                    if (result.hasError()) {
                        return Fluent
                                .beginOnMainThread()
                                .thenAsync(unused -> {
                                    String errorMessage = result.errorMessage();
                                    filterHeaderView.setHistoricalScanLoadingError(Messages.getMessage("LocalView_ErrorLoadingHistoricalScans_Small"), errorMessage);

                                    errorCallback.accept(errorMessage);

                                    logger.error("Encountered error while loading historical scan info. Displaying errors and aborting further future processing. " +
                                            errorMessage);
                                    return Futures.immediateCancelledFuture();
                                })
                                .toFuture();
                    }

                    List<HistoricalScan> historicalScans = result.value();

                    // An empty list makes the header show the no-results message, and callers
                    // receive a new empty list so that their isEmpty checks handle the case.
                    if (historicalScans.isEmpty()) {
                        setNoHistoricalScansAvailable();

                        return Futures.immediateFuture(new ArrayList<>());
                    }

                    return Futures.immediateFuture(result.value());
                })
                .toFuture();
    }

    // The header's supplier for branch options. It resolves the selected scan's config id and asks
    // IssueSourcesService for the reference branches of that config.
    private ListenableFuture<ReferenceBranchesPage> getReferenceBranchNames() {
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync(unused -> getSelectedHistoricalScan())
                .thenAsync(input -> {
                    HistoricalScan selectedHistoricalScan = input;
                    String configName = selectedHistoricalScan.scanConfigId();
                    IssueSourcesService issueSourcesService = getServiceProvider().getService(IssueSourcesService.class);
                    return issueSourcesService.getReferenceBranchesForHistoricalScanConfig(configName);
                })
                .thenAsync(input -> {
                    Result<ReferenceBranchesPage> referenceBranchFetchResult = input;

                    // A fetch error is logged, shown in the compare-with section, and ends the
                    // chain cancelled instead of returning a page.
                    if (referenceBranchFetchResult.hasError()) {
                        logger.error("Error loading local view reference branch options. Original error:");
                        logger.error(referenceBranchFetchResult.errorMessage());

                        this.displayReferenceBranchError(MessageFormat.format(Messages.getMessage("LocalView_ErrorLoadingReferenceBranchOptions"), referenceBranchFetchResult.errorMessage()));
                        return Futures.immediateCancelledFuture();
                    }

                    return Futures.immediateFuture(referenceBranchFetchResult.value());
                })
                .toFuture();
    }

    /**
     * Refreshes the information about available historical results.
     * Must be called anywhere the list of available scan types may change (after a scan finishes, after a user
     * triggers a manual refresh, etc.).
     *
     * @param clearSelected Whether to reset the user's selected historical scan, if any.
     */
    private void refreshHistoricalScans(boolean clearSelected) {
        // Clearing first makes the next getSelectedHistoricalScan default to the newest entry of
        // the reloaded list.
        if (clearSelected) {
            clearSelectedHistoricalScan();
        }

        // Replaces the shared future without waiting for it, so any getHistoricalScanList call
        // made after this point waits on the new load.
        historicalScanList = getServiceProvider()
                .getService(ScansCoordinator.class)
                .loadHistoricalScansAsync();
    }

    private void onHistoricalScanSelected(@Nullable String scanId) {
        // A missing id means there is no saved selection to restore.
        if (Strings.isNullOrEmpty(scanId)) {
            return;
        }

        Fluent
                .begin(getAvailableHistoricalScanByConfigId(scanId))
                .thenAsync(input -> {
                    HistoricalScan selectedHistoricalScan = input;

                    if (selectedHistoricalScan == null) {
                        // Couldn't find a match -- graceful failover.
                        logger.debug("User-selected historical scan did not match any available historical scans. ID: " +
                                scanId + ". This probably means we switched projects or that the user tried to reset Code Sight but missed .idea/code_sight_state.xml");
                        // A stale id clears the selection, and getSelectedHistoricalScan then
                        // picks the newest scan, or null if there are none.
                        this.clearSelectedHistoricalScan();
                        return getSelectedHistoricalScan();
                    }

                    return Futures.immediateFuture(selectedHistoricalScan);
                })
                .thenAsync(input ->{
                    HistoricalScan historicalScan = input;

                    // There is nothing to select, so the saved id and type are reset to null and a
                    // stale id won't be restored next time.
                    if (historicalScan == null) {
                        // No historical scan available. Default to no selection.
                        IssuesViewStateService issuesViewStateService =
                                getServiceProvider().getService(IssuesViewStateService.class);
                        issuesViewStateService.setLocalViewSelectedHistoricalScanConfigId(null);
                        issuesViewStateService.setLocalViewScanType(null);

                        return Futures.immediateVoidFuture();
                    }

                    // Goes through the same path as a user selection, so state, view and
                    // historicalScanSelectedCallback are all updated.
                    setSelectedHistoricalScan(historicalScan);

                    return Futures.immediateVoidFuture();
                });


    }

    private void onReferenceBranchSelected(String newBranchId) {
        IssueSourcesService issueSourcesService = getServiceProvider().getService(IssueSourcesService.class);
        Fluent
                .beginOnBackgroundThread()
                .thenAsync(unused -> {
                    // A null branch id clears the diff branch cache and stops the chain without
                    // selecting a branch.
                    if (newBranchId == null) {
                        issueSourcesService.clearDiffBranchCache();
                        return Futures.immediateCancelledFuture();
                    }

                    return getSelectedHistoricalScan();
                })
                .thenAsync(input -> {
                    HistoricalScan selectedHistoricalScan = input;
                    // A branch can only be set when a scan is selected and its config type
                    // supports diffing.
                    if (selectedHistoricalScan == null) {
                        // No selected scan to set a diff branch for.
                        return Futures.immediateCancelledFuture();
                    } else if (!selectedHistoricalScan.scanConfigType().supportsDiffing()) {
                        // Cannot perform diff scans for this config.
                        return Futures.immediateCancelledFuture();
                    }

                    // setDiffBranch yields an error message string; null or empty means the branch
                    // was set.
                    return issueSourcesService.setDiffBranch(newBranchId, selectedHistoricalScan);
                })
                .thenAsync(input -> {
                    String setBranchErrorMessage = input;

                    if (!Strings.isNullOrEmpty(setBranchErrorMessage)) {
                        logger.error("Error setting local view configured reference branch. Original error:");
                        logger.error(setBranchErrorMessage);

                        this.displayReferenceBranchError(MessageFormat.format(Messages.getMessage("LocalView_ErrorSettingConfiguredReferenceBranch"), setBranchErrorMessage));
                        return Futures.immediateCancelledFuture();
                    }


                    // On success the configured branch is reloaded with errors shown (true), so
                    // the section reflects what the service now reports.
                    return this.refreshReferenceBranch(true);
                });
    }

    private ListenableFuture<Void> refreshReferenceBranch(boolean showErrorOnFailure) {
        // Carries the fetched branch from the background step of
        // fetchDiffBranchAndUpdateCompareWithSection to its main-thread step.
        AtomicReference<ReferenceBranch> selectedReferenceBranch = new AtomicReference<>();

        return Fluent
                .beginOnBackgroundThread()
                .thenAsync(unused -> getSelectedHistoricalScan())
                .thenAsync(input -> {
                    HistoricalScan selectedHistoricalScan = input;
                    if (selectedHistoricalScan == null ||
                        !selectedHistoricalScan.scanConfigType().supportsDiffing() ||
                        this.runningManualScanType == ScanType.POLARIS ||
                        selectedHistoricalScan.scanResult() != ScanResult.SUCCEEDED) {
                        // Do not display diff options if:
                        // - We have no selected historical scan.
                        // - The selected historical scan's config type doesn't support diffing.
                        // - A Polaris scan is currently running manually.
                        // - The selected historical scan didn't succeed.
                        return Fluent
                                .beginOnMainThread()
                                .thenAsync(unused -> {
                                    filterHeaderView.setCompareWithSectionVisibility(false, false);
                                    return Futures.immediateVoidFuture();
                                })
                                .toFuture();
                    }

                    // All four conditions passed, so the configured reference branch is fetched
                    // and shown.
                    return fetchDiffBranchAndUpdateCompareWithSection(showErrorOnFailure, selectedReferenceBranch);
                }).toFuture();
    }

    private ListenableFuture<Void> fetchDiffBranchAndUpdateCompareWithSection(boolean showErrorOnFailure, AtomicReference<ReferenceBranch> selectedReferenceBranch) {
        return Fluent
                .beginOnBackgroundThread()
                .thenAsync(unused ->getServiceProvider().getService(IssueSourcesService.class).getDiffBranch())
                .thenAsync(input -> {
                    // Now is the point where we check for the configured reference branch and inform the view.
                    Result<ReferenceBranch> result = input;
                    // Errors are always logged but only shown when showErrorOnFailure is true.
                    // Either way the chain ends cancelled, so the view is not changed below.
                    if (result.hasError()) {
                        String originalErrorMessage = result.errorMessage();
                        logger.error("Error updating local view configured reference branch. Original error:");
                        logger.error(originalErrorMessage);

                        if (showErrorOnFailure) {
                            this.displayReferenceBranchError(MessageFormat.format(Messages.getMessage("LocalView_ErrorLoadingConfiguredReferenceBranch"), originalErrorMessage));
                        }
                        return Futures.immediateCancelledFuture();
                    }

                    // May be null, which is the case handled below where no branch is configured.
                    selectedReferenceBranch.set(result.value());
                    return Futures.immediateVoidFuture();
                })
                .thenAsync(unused -> Threading.switchToMainThreadAsync())
                .thenAsync(unused -> {
                    ReferenceBranch configuredReferenceBranch = selectedReferenceBranch.get();
                    if (configuredReferenceBranch == null) {
                        // No reference branch configured: prompt to configure one and reset the diff type.
                        filterHeaderView.setReferenceBranch(Messages.getMessage("LocalView_CompareWithConfigure"), Messages.getMessage("LocalView_CompareWithConfigureToolTip"));
                        filterHeaderView.setCompareWithSectionVisibility(true, false);

                        // The diff type is reset to ALL both in the header and in saved state,
                        // because without a branch there is nothing to compare against.
                        filterHeaderView.setSelectedDiffType(IssueDiffType.ALL);
                        getServiceProvider().getService(IssuesViewStateService.class).setLocalViewDiffType(IssueDiffType.ALL);
                    } else {
                        // The short name is the label and the full name goes in the second
                        // argument, the slot that holds the tooltip in the other calls. The second
                        // visibility flag is true only in this case.
                        filterHeaderView.setReferenceBranch(selectedReferenceBranch.get().name(), selectedReferenceBranch.get().fullName());
                        filterHeaderView.setCompareWithSectionVisibility(true, true);

                        // Assume that displaying CompareWithSection toolbar controls means a diff scan is occurring.
                        onReferenceBranchChangedCallback.accept(configuredReferenceBranch);
                    }
                    return Futures.immediateVoidFuture();
                })
                .toFuture();
    }

    private void displayReferenceBranchError(String errorMessage) {
        Fluent
                .beginOnMainThread()
                .thenAsync(unused -> {
                    // Leaves the section in the same state as when no branch is configured
                    // (configure prompt, second flag false), with the error message added.
                    filterHeaderView.setReferenceBranch(Messages.getMessage("LocalView_CompareWithConfigure"), Messages.getMessage("LocalView_CompareWithConfigureToolTip"));
                    filterHeaderView.showReferenceBranchError(errorMessage);
                    filterHeaderView.setCompareWithSectionVisibility(true, false);

                    return Futures.immediateVoidFuture();
                });
    }

    // Synchronized, so the compare and set run as one step. Selecting the current type again is a
    // no-op and fires no callback.
    private synchronized void onDiffTypeSelected(IssueDiffType newDiffType) {
        IssuesViewStateService issuesViewStateService = getServiceProvider().getService(IssuesViewStateService.class);
        if (issuesViewStateService.getLocalViewDiffType() == newDiffType) {
            return;
        }

        // Saved before the owner is notified, so a listener reading the state service sees the new
        // type.
        issuesViewStateService.setLocalViewDiffType(newDiffType);
        onIssueDiffTypeChangedCallback.accept(newDiffType);
    }

    // Synchronized, so two quick changes cannot interleave the cancel and the replace of
    // scheduledUserSearchIssueRefresh.
    private synchronized void onUserSearchStringChanged(String newUserSearchString) {
        IssuesViewStateService issuesViewStateService =
                getServiceProvider().getService(IssuesViewStateService.class);
        // The text is saved at once; only the search run is delayed.
        issuesViewStateService.setLocalViewUserSearchString(newUserSearchString);

        // Debounce the search so it isn't run on every key press.
        if (scheduledUserSearchIssueRefresh != null) {
            // Delayed issue search already scheduled; cancel in favor of most recent search query.
            scheduledUserSearchIssueRefresh.cancel(false);
        }
        // cancel(false) above doesn't interrupt a run that has already started. For example,
        // changes at 0, 300 and 500 ms cancel the first two runs, and onUserSearchCallback runs
        // once, about 1250 ms after the first change.
        scheduledUserSearchIssueRefresh = Threading.scheduleOnBackgroundThread(
                this.onUserSearchCallback,
                USER_SEARCH_DEBOUNCE_DELAY,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Displays a message that no historical scan results are available.
     */
    private void setNoHistoricalScansAvailable() {
        Fluent
                .beginOnMainThread()
                .thenAsync(unused -> {
                    // Text and tooltip both come from message resources.
                    filterHeaderView.setNoHistoricalScansAvailable(Messages.getMessage("LocalView_NoResultsAvailable"), Messages.getMessage("LocalView_NoResultsAvailable_ToolTip"));

                    return Futures.immediateVoidFuture();
                });
    }

    private void updateSearchBoxToolTip() {
        Fluent
                .beginOnBackgroundThread()
                .thenAsync(unused -> getSelectedHistoricalScan())
                .thenAsync(unused -> {
                    // The selected scan's type chooses between a tooltip for one particular scan
                    // type and a generic one.
                    final HistoricalScan selectedScan = (HistoricalScan)unused;
                    return Fluent
                            .beginOnMainThread()
                            .thenAsync(unused2 -> {
                                // Reset Tooltip.
                                if (selectedScan.scanType() == ScanType.POLARIS) {
                                    filterHeaderView.setUserSearchToolTip(Messages.getMessage("LocalView_PolarisSearchToolTip"));
                                }
                                else {
                                    filterHeaderView.setUserSearchToolTip(Messages.getMessage("LocalView_GenericSearchToolTip"));
                                }

                                return Futures.immediateVoidFuture();
                            })
                            .toFuture();
                });


    }

    /**
     * Clears the user's selected historical scan info.
     * Should be called when a user refreshes the scan info, switches projects, or other similar actions.
     */
    private void clearSelectedHistoricalScan() {
        selectedHistoricalScanLock.lock();
        try {
            // The next getSelectedHistoricalScan will fall back to the newest scan in the list.
            selectedHistoricalScan.set(null);
        } finally {
            selectedHistoricalScanLock.unlock();
        }
    }

    private void updateSelectedHistoricalScanInView(@NotNull HistoricalScan historicalScan) {
        // The compare-with section is refreshed quietly, with failures logged and not shown.
        refreshReferenceBranch(false);

        Fluent
                .beginOnMainThread()
                .thenAsync(unused -> {
                    filterHeaderView.updateSelectedHistoricalScanLink(historicalScan);

                    // Update whether search box is enabled or not.
                    filterHeaderView.setUserSearchBoxEnabled(historicalScan.scanResult() == ScanResult.SUCCEEDED);

                    return Futures.immediateVoidFuture();
                });
    }

    private void onScanDetailsLinkClicked(String scanId) {
        // Passes the clicked scan id to the owner's consumer.
        onScanDetailsLinkCallback.accept(scanId);
    }

    public synchronized ListenableFuture<Void> onScanStateChanged(ScanStateChangedEvent scanStateChangedEvent) {
        // Only acts when both the presenter and the event are in MANUAL mode; anything else
        // finishes at once with no effect.
        if (scanMode == ScanModeV2.MANUAL && scanStateChangedEvent.scanMode() == ScanModeV2.MANUAL) {
            if (scanStateChangedEvent.scanState() == ScanState.COMPLETE) {
                // The currently-run type of scan was just completed.
                firstTimeRunningConfig = null;
                runningManualScanType = null;
                // Starts true. It is cleared when the user should keep their current selection
                // instead of moving to the new results.
                AtomicBoolean shouldSwitchToNewScan = new AtomicBoolean(true);
                return Fluent
                        .beginOnMainThread()
                        .thenAsync(unused -> {
                            // Reenable search box if the scan succeeded.
                            filterHeaderView.setUserSearchBoxEnabled(scanStateChangedEvent.scanResult() == ScanResult.SUCCEEDED);
                            return Futures.immediateVoidFuture();
                        })
                        .thenAsync(unused -> Threading.switchToBackgroundThreadAsync())
                        .thenAsync(unused -> getSelectedHistoricalScan())
                        .thenAsync(input -> {
                            HistoricalScan selectedHistoricalScan = input;
                            if (selectedHistoricalScan != null) {
                                final boolean whetherToSwitchToNewScanData = getServiceProvider().getService(IssuesViewStateService.class)
                                        .getLocalViewSwitchToProgressAfterStartingScan();

                                // The selected data is not the first scan of the type, and the user has elected to keep the selected data.
                                if ((whetherToSwitchToNewScanData && !showResultsForFirstOfTypeScanPartA) || (!whetherToSwitchToNewScanData && (scanStateChangedEvent.scanType() != selectedHistoricalScan.scanType()))) {
                                    shouldSwitchToNewScan.set(false);
                                    return Fluent
                                            .beginOnMainThread()
                                            .thenAsync(unused2 -> {
                                                // Notify user that a new scan is available.
                                                filterHeaderView.setNewBackgroundScanAvailable(Messages.getMessage("LocalView_SelectResultSource_NewResultsToolTip"));
                                                return Futures.immediateVoidFuture();
                                            })
                                            .toFuture();
                                }
                            }

                            return Futures.immediateVoidFuture();
                        })
                        .thenAsync(unused -> {
                            // Always reloads the list. The selection is cleared only when
                            // switching, so the newest result (the finished scan) becomes the
                            // default.
                            this.refreshHistoricalScans(shouldSwitchToNewScan.get());

                            if (shouldSwitchToNewScan.get()) {
                                // When switching, the compare-with section is refreshed first,
                                // then the selection is resolved again from the reloaded list and
                                // shown.
                                return Fluent
                                        .begin(this.refreshReferenceBranch(false))
                                        .thenAsync(unused2 -> getSelectedHistoricalScan())
                                        .thenAsync(unused2 -> {
                                            HistoricalScan selectedHistoricalScan = (HistoricalScan)unused2;
                                            // Reset so the next completion decides again, based on
                                            // whatever setScanRunning or setSelectedHistoricalScan
                                            // set in between.
                                            showResultsForFirstOfTypeScanPartA = false;

                                            if (selectedHistoricalScan == null)  {
                                                return Futures.immediateVoidFuture();
                                            }

                                            updateSearchBoxToolTip();

                                            final IssuesViewStateService issuesViewStateService =
                                                    getServiceProvider().getService(IssuesViewStateService.class);
                                            // Saves the new default so it is restored the next
                                            // time the view initializes.
                                            issuesViewStateService.setLocalViewSelectedHistoricalScanConfigId(selectedHistoricalScan.scanConfigId());

                                            updateSelectedHistoricalScanInView(selectedHistoricalScan);
                                            return Futures.immediateVoidFuture();
                                        })
                                        .toFuture();
                            }

                            return Futures.immediateVoidFuture();
                        })
                        .toFuture();
            }
            else {
                // A manual scan is running; track its type.
                return Fluent
                        .begin(getSelectedHistoricalScan())
                        .thenAsync(unused -> {
                            HistoricalScan selectedScan = (HistoricalScan)unused;
                            // Set inside the chain after the selection resolves, not when the
                            // event arrives, so it stays null until then.
                            runningManualScanType = scanStateChangedEvent.scanType();

                            // The view only changes when the running type matches the selected
                            // scan; other types leave the current results usable.
                            if (selectedScan == null || runningManualScanType != selectedScan.scanType()) {
                                // No selected scan or not a scan of the same type. We only care if currently
                                //  running the same type of scan as is currently selected.
                                return Futures.immediateVoidFuture();
                            }

                            return Fluent
                                    .beginOnMainThread()
                                    .thenAsync(unused2 -> {
                                        // Results of the selected type are being replaced, so
                                        // search and the compare-with section are turned off until
                                        // COMPLETE.
                                        filterHeaderView.setUserSearchBoxEnabled(false);
                                        filterHeaderView.setCompareWithSectionVisibility(false, false);
                                        return Futures.immediateVoidFuture();
                                    })
                                    .toFuture();
                        }).toFuture();
            }
        }

        // Events in AUTO mode, or while the presenter is in AUTO, are ignored.
        return Futures.immediateVoidFuture();
    }

}
