package com.solnotix.core.issues.views.localView;

import com.solnotix.core.diff.models.ReferenceBranchesPage;
import com.solnotix.core.models.scan.HistoricalScan;
import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.View;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LocalViewFilterHeader extends View<Model> {
    /**
     * The callback returns a ListenableFuture rather than the list, so results arrive
     * asynchronously. Guava runs completion listeners on the executor they are given, so any Swing
     * update has to be moved to the event thread. Empty and failed outcomes are shown through
     * setNoHistoricalScansAvailable and setHistoricalScanLoadingError.
     */
    void setGetHistoricalScansCallback(Supplier<ListenableFuture<List<HistoricalScan>>> getHistoricalScansCallback);

    /**
     * Same asynchronous contract as the historical scan callback, but it yields one
     * ReferenceBranchesPage; errors are shown through showReferenceBranchError.
     */
    void setGetReferenceBranchNamesCallback(Supplier<ListenableFuture<ReferenceBranchesPage>> getReferenceBranchNamesCallback);

    void setHistoricalScanSelectedCallback(Consumer<String> historicalScanSelectedCallback);

    void setReferenceBranchSelectedCallback(Consumer<String> referenceBranchSelectedCallback);

    void setDiffTypeSelectedCallback(Consumer<IssueDiffType> diffTypeSelectedCallback);

    void setOnScanDetailsLinkClickedCallback(Consumer<String> linkUpdateCallback);

    void setOnUserSearchStringChangedCallback(Consumer<String> newSearchStringCallback);

    /**
     * Auto mode takes no scan. Only manual mode carries a HistoricalScan, which may be null.
     */
    void setScanModeToAuto();

    /**
     * Set the view to "Manual Scan" mode
     *
     * @param historicalScan the scan to show information for. When null, default information is presented instead (no
     *                       scan has been done yet).
     */
    void setScanModeToManual(@Nullable HistoricalScan historicalScan);

    /**
     * Updates scan title or historical scan title in header with a link to the given historical scan.
     *
     * @param scan the historical scan that is being shown
     */
    void updateSelectedHistoricalScanLink(@NotNull HistoricalScan scan);

    void setManualScanRunning(String title, String message, boolean isIndeterminate);

    void setNoHistoricalScansAvailable(String historicalScansDefaultTitle, String historicalScansNoScansAvailableTitle);

    void setHistoricalScanLoadingError(String historicalScansDefaultTitle, String historicalScansLoadingErrorTitle);

    void setNewBackgroundScanAvailable(String newBackgroundScanAvailableMessage);

    void setUserSearchString(String searchString);

    void setUserSearchToolTip(String searchToolTip);

    void setUserSearchBoxEnabled(boolean enabled);

    void setCompareWithSectionVisibility(boolean visible, boolean dropDownVisible);

    void setReferenceBranch(String referenceBranchValue, String referenceBranchTooltip);

    void showReferenceBranchError(String error);

    void setSelectedDiffType(IssueDiffType issueDiffType);
}
