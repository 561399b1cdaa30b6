package com.solnotix.core.services.view;

import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.analysis.FilterItem;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.scan.ManualScanType;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.IssuesColumnState;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for the provider used to maintain in-memory state of the scan view. State is not kept after a close of the
 * IDE and is reset to defaults.
 */
public interface IssuesViewStateService {

    /**
     * @deprecated Retrieves the <code>IssuesSortState</code> object representing the issue table's current sort state
     * for the SAST (Coverity) tab of the scan panel view.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    IssuesSortState getSASTIssuesSortState();

    /**
     * @deprecated <p>Sets the <code>IssuesSortState</code> object representing the issue table's current sort state for
     * the SAST (Coverity) tab of the scan panel view.
     */
    @Deprecated(forRemoval = true)
    void setSASTIssuesSortState(@NotNull final IssuesSortState state);

    /**
     * @deprecated Retrieves the list of columns displayed and any state information about them for the SAST (Coverity)
     * tab.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    ImmutableList<IssuesColumnState> getSASTIssuesColumnsList();

    /**
     * @deprecated Sets the list of columns displayed and any state information about them for the SAST (Coverity)
     * tab.
     */
    @Deprecated(forRemoval = true)
    void setSASTIssuesColumnsList(@NotNull final List<IssuesColumnState> columnsList);

    /**
     * @deprecated <p>Retrieves the FilterType value representing the SAST (Coverity) issue tab's last auto scan scope
     * selection or the default value.</p>
     */
    @Deprecated(forRemoval = true)
    @NotNull
    FilterItem.FilterType getSASTIssuesViewAutoScope();

    /**
     * @deprecated <p>Sets the FilterType for the issue tab's last auto scan scope selection.</p>
     */
    @Deprecated(forRemoval = true)
    void setSASTIssuesViewAutoScope(@NotNull final FilterItem.FilterType filterType);

    /**
     * @deprecated Retrieves the FilterType value representing the SAST (Coverity) issue tab's last manual scan scope
     * selection or the default value.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    FilterItem.FilterType getSASTIssuesViewManualScope();

    /**
     * @deprecated Sets the FilterType for the issue tab's last manual scan scope
     * selection.
     */
    @Deprecated(forRemoval = true)
    void setSASTIssuesViewManualScope(@NotNull final FilterItem.FilterType filterType);

    /**
     * @deprecated Retrieves the FilterType value representing the SAST (Coverity) issue tab's last remote scan scope
     * selection or the default value.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    FilterItem.FilterType getSASTIssuesViewRemoteScope();

    /**
     * @deprecated Sets the FilterType for the issue tab's last remote scan scope selection.
     */
    @Deprecated(forRemoval = true)
    void setSASTIssuesViewRemoteScope(@NotNull final FilterItem.FilterType filterType);

    /**
     * @deprecated Retrieves the last user search string entered into the filter textfield for the SAST (Coverity)
     * tab of the issues view.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    String getSASTUserSearchString();

    /**
     * @deprecated Sets the last user search string entered into the filter textfield for the SAST (Coverity)
     * tab of the issues view.
     */
    @Deprecated(forRemoval = true)
    void setSASTUserSearchString(@NotNull final String searchString);

    /**
     * @deprecated <p>Retrieves the last mode selected within the displayed scan dropdowns menu for the SAST (Coverity)
     * tab of the issue view.</p>
     */
    @Deprecated(forRemoval = true)
    @NotNull
    ScanMode getSASTScanningMode();

    /**
     * @deprecated Sets the last mode selected within the displayed scan dropdown menu for the SAST (Coverity) tab of
     * the issue view.
     */
    @Deprecated(forRemoval = true)
    void setSASTScanningMode(@NotNull final ScanMode scanMode);

    /**
     * @deprecated Retrieves the last State of manual scan button in the scan options panel.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    ManualScanType getSASTLastManualScanType();

    /**
     * @deprecated Sets the last state of manual scan button of the scan options panel.
     */
    @Deprecated(forRemoval = true)
    void setSASTLastManualScanType(@NotNull final ManualScanType manualScanType);

    /**
     * @deprecated Retrieves the IssuesSortState satate object representing the SCA issue tab's current sort state.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    IssuesSortState getSCAIssuesSortState();

    /**
     * @deprecated Sets the <code>IssuesSortState</code> object representing the SCA issue tab's current sort state.
     */
    @Deprecated(forRemoval = true)
    void setSCAIssuesSortState(@NotNull final IssuesSortState state);

    /**
     * @deprecated Retrieves the list of columns displayed and any state information about them for the SCA
     * tab.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    ImmutableList<IssuesColumnState> getSCAIssuesColumnsList();

    /**
     * @deprecated Sets the list of columns displayed and any state information about them for the SCA
     * tab.
     */
    @Deprecated(forRemoval = true)
    void setSCAIssuesColumnsList(@NotNull final List<IssuesColumnState> columnsList);

    /**
     * @deprecated Retrieves the last user search string entered into the filter textfield for the SCA
     * tab of the issues view.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    String getSCAUserSearchString();

    /**
     * @deprecated <p>Sets the last user search string entered into the filter textfield for the SCA
     * tab of the issues view</p>
     */
    @Deprecated(forRemoval = true)
    void setSCAUserSearchString(@NotNull final String searchString);

    /**
     * Retrieves the <code>IssuesSortState</code> object representing the issue table's current sort state for the
     * given tab of the scan panel view.
     *
     * @param solnoTixIssuesTab The issues tab for which an IssuesSortState will be retrieved.
     * @return The sort state information for the given tab's issue view.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    IssuesSortState getIssuesSortState(@NotNull final SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * Sets appropriate fields for the <code>IssuesSortState</code> object to represent the issue table's current
     * sort state for the given tab of the scan panel view.
     *
     * @param sortState          The sort state information to store for the given tab's issue view.
     * @param solnoTixIssuesTab The issues tab for which the IssuesSortState will be set.
     */
    @Deprecated(forRemoval = true)
    void setIssuesSortState(
            @NotNull final IssuesSortState sortState, @NotNull final SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * Retrieves the list of column states for the given tab's issue view.
     *
     * @param solnoTixIssuesTab The issues tab for which the column states will be retrieved.
     * @return The list of column states for the specified tab's issue view
     */
    @Deprecated(forRemoval = true)
    @NotNull
    ImmutableList<IssuesColumnState> getIssuesColumnsList(@NotNull final SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * Sets the list of column states for the given tab's issue view.
     *
     * @param columnsList        The list of column states for the specified tab's issue view
     * @param solnoTixIssuesTab The issues tab for which the column states will be set.
     */
    @Deprecated(forRemoval = true)
    void setIssuesColumnsList(
            @NotNull final List<IssuesColumnState> columnsList, @NotNull final SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * Retrieves the last user search string entered into the filter textfield for the given tab of the issues view.
     *
     * @param solnoTixIssuesTab The tab for which a user search string perfiously stored will be returned.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    String getUserSearchString(@NotNull final SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * Sets the last user search string entered into the filter textfield for the given tab of the issues view.
     *
     * @param searchString       The value of the user's search string to persist for the tab's issue view.
     * @param solnoTixIssuesTab The tab for which the user search string will be set.
     */
    @Deprecated(forRemoval = true)
    void setUserSearchString(
            @NotNull final String searchString, @NotNull final SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * Retrieves the last mode selected within the displayed scan dropdowns menu for a given issue tab.
     */
    @Deprecated(forRemoval = true)
    @NotNull
    ScanMode getScanMode(@NotNull final SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * Returns the column list for the team view for given server type.
     *
     * @param serverType server type (project, portfolio, application)
     */
    ImmutableList<IssuesColumnState> getTeamViewColumnList(final ServerType serverType);

    /**
     * Sets the column list for the team view for given server type.
     *
     * @param serverType server type (project, portfolio, application)
     */
    void setTeamViewColumnList(@NotNull final List<IssuesColumnState> columnsList, final ServerType serverType);

    /**
     * Sets the selected team view server type.
     *
     * @param serverType server type (project, portfolio, application)
     */
    void setTeamViewServerType(@NotNull final ServerType serverType);

    /**
     * Retrieves the sort configurations of the team view based on given server type (project, portfolio, application)
     *
     * @param serverType server type (project, portfolio, application)
     * @return column sorting state (column name and direction)
     */
    IssuesSortState getTeamViewSortState(final ServerType serverType);

    /**
     * Sets the sort configurations of the team view based on given server type (project, portfolio, application)
     *
     * @param serverType server type (project, portfolio, application)
     * @param sortState  column sorting state (column name and direction)
     */
    void setTeamViewIssuesSortState(final ServerType serverType, final IssuesSortState sortState);

    /**
     * Returns the column list for the local view based on the given scan type (SAST, SCA, IaC)
     *
     * @param scanType scan type (SAST, SCA, IaC)
     * @return column list (columns, column names, and visibility)
     */
    ImmutableList<IssuesColumnState> getLocalViewColumnList(final ScanType scanType);

    /**
     * Sets the column list for the local view based on the given scan type (SAST, SCA, IaC)
     *
     * @param columnsList column list (columns, column names, and visibility)
     * @param scanType    scan type (SAST, SCA, IaC)
     */
    void setLocalViewColumnList(@NotNull final List<IssuesColumnState> columnsList, final ScanType scanType);

    /**
     * Retrieves the sort configurations of the local view based on given scan type (SAST, SCA, IaC)
     *
     * @param scanType scan type (SAST, SCA, IaC)
     * @return column sorting state (column name and direction)
     */
    IssuesSortState getLocalViewIssuesSortState(final ScanType scanType);

    /**
     * Sets the sort configurations of the local view based on given scan type (SAST, SCA, IaC)
     *
     * @param scanType  scan type (SAST, SCA, IaC)
     * @param sortState column sorting state (column name and direction)
     */
    void setLocalViewIssuesSortState(final ScanType scanType, final IssuesSortState sortState);

    /**
     * Retrieves the scan mode of the local view
     */
    ScanModeV2 getLocalViewScanMode();

    /**
     * Sets the scan mode of the local view
     */
    void setLocalViewScanMode(final ScanModeV2 scanMode);

    /**
     * Sets the preferred scan type before switching to the local view and starting a scan.
     */
    void setLocalViewScanType(final ScanType scanType);

    /**
     * Returns the selected historical scan config ID.
     */
    String getLocalViewSelectedHistoricalScanConfigId();

    /**
     * Sets the selected historical scan config ID.
     */
    void setLocalViewSelectedHistoricalScanConfigId(final String scanConfigId);

    /**
     * Returns the selected scan config.
     */
    String getLocalViewSelectedScanConfig();

    /**
     * Sets the selected scan config.
     */
    void setLocalViewSelectedScanConfig(final String scanConfig);

    /**
     * Flag determining if we should switch to "progress" panel when starting a scan.
     */
    boolean getLocalViewSwitchToProgressAfterStartingScan();

    /**
     * Flag determining if we should switch to "progress" panel when starting a scan.
     */
    void setLocalViewSwitchToProgressAfterStartingScan(final boolean shouldSwitchToProgress);

    /**
     * Retrieves the last user search string entered into the filter textfield for the search bar of the issues view.
     *
     * @return The last user search string.
     */
    String getLocalViewUserSearchString();

    /**
     * Sets the last user search string entered into the filter textfield for the search bar of the issues view.
     *
     * @param userSearchStringText The user search string to be set.
     */
    void setLocalViewUserSearchString(final String userSearchStringText);

    /**
     * Returns the diff type selection to show diff across the project state.
     */
    IssueDiffType getLocalViewDiffType();

    /**
     * Stores the value that getLocalViewDiffType returns. Like the rest of this state, it is kept
     * only in memory and goes back to its default after the IDE is closed.
     */
    void setLocalViewDiffType(final IssueDiffType diffType);
}
