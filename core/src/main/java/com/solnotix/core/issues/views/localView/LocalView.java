/*
 * Declares the local scan issues view: a paged issue table plus scan state, loading, empty-result
 * and error displays, and a filter icon. Unlike TeamView, the table callbacks are set one at a
 * time, and scan detail links and reload requests go back to the presenter through their own
 * callbacks.
 */
package com.solnotix.core.issues.views.localView;

import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.models.IssueListBackgroundColor;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.scan.NoResultsMessage;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.view.ColumnModel;
import com.solnotix.core.models.view.IssuesView;
import com.solnotix.core.models.view.SidePanelContentTypeEnum;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JPanel;

public interface LocalView extends IssuesView<RemoteIssue> {

    void hideIssuesTableIssueLoadError(String title, String message, boolean hidePanel);

    void enableFilterIcon(RemoteFilterModel.FilterState enabled, long count, String tooltip);

    void reloadTable();

    /**
     * Takes the latest scan state and scan result together with a description to show alongside
     * them.
     */
    void updateScanState(ScanState latestScanState,  ScanResult latestScanResult, String scanDescription);

    void hideIssuesTableNoIssuesWarning(NoResultsMessage noResultsResult, String noResultsDescription);

    void switchDetailsContent(SidePanelContentTypeEnum contentType);

    void updateColumns(List<ColumnModel> columnData);

    void setLoadingState(boolean loaded);

    /**
     * These four setters supply what the table reads: the row count, whether more pages exist, the
     * issue at an index, and the action that fetches the next page.
     */
    void setRowCountSupplier(Supplier<Integer> fireIssuesProviderCount);

    void setHasMorePagesSupplier(Supplier<Boolean> fireHasMorePages);

    void setIssueSupplier(Function<Integer, RemoteIssue> fireProviderGeneratedEvent);

    void setOnNextPageNeededAction(Runnable fireIssuesProviderNextPageAction);

    void setOnScanDetailsLinkClicked(Consumer<String> handleHyperlinkUpdate);

    void setOnReloadIssuesLinkClicked(Runnable refreshScanAction);

    void updateTableBackgroundColor(IssueListBackgroundColor color);

    void setFilterAction(Runnable action);

    void setDetailsContentTitle(JPanel panel);
}
