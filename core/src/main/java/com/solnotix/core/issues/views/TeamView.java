/*
 * Declares the team issues view, a paged issue table with a refresh control, filter icon, status
 * line and side panel. The presenter wires callbacks in and pushes state out, and the table reads
 * its rows through the callbacks given to setupIssueTableCallbacks.
 */
package com.solnotix.core.issues.views;

import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.models.SourceDropdownComponentModel;
import com.solnotix.core.issues.presenters.TeamViewPresenter;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.view.ColumnModel;
import com.solnotix.core.models.view.IssuesView;
import com.solnotix.core.models.view.SidePanelContentTypeEnum;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JPanel;

public interface TeamView extends IssuesView<RemoteIssue> {

    /**
     * Refresh and stop actions are registered together with their button labels;
     * setRefreshRunningState and setCancelRefreshComplete then switch the control between its
     * states.
     */
    void setupRefreshButton(Runnable refreshAction, Runnable stopAction, String refreshButtonLabel, String stopButtonText);

    void setRefreshRunningState(boolean refreshRunningState);

    void enableFilterIcon(RemoteFilterModel.FilterState enabled, long count, String tooltip);

    /**
     * The table pulls data through these: the row count, whether further pages exist, the issue at
     * a given index, and a request to load the next page.
     */
    void setupIssueTableCallbacks(
            Supplier<Integer> fireIssuesProviderCount, Supplier<Boolean> fireHasMorePages,
            Function<Integer, RemoteIssue> fireProviderGeneratedEvent, Runnable fireIssuesProviderNextPageAction
    );

    void setCancelRefreshComplete();

    void updateColumns(List<ColumnModel> columnData);

    void setStatusText(String statusText, String linkText, boolean hide);

    void setStatusToolTip(String toolTip);

    void setStatusIcon(TeamViewPresenter.Status status);

    void setStatusLinkAction(Runnable action);

    void setFilterAction(Runnable action);

    void announceNewPageAvailable();

    void reloadTable();

    void setLastRefreshedText(String text);

    void attachSourceSelectionComponent(DropdownOrButtonComponent<SourceDropdownComponentModel> component);

    void setRefreshButtonEnabled(boolean enabled);

    void setDetailsContentTitle(JPanel panel);

    void switchDetailsContent(SidePanelContentTypeEnum contentType);
}
