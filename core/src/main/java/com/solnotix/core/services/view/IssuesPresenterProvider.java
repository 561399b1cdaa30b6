package com.solnotix.core.services.view;

import com.solnotix.core.issues.presenters.TeamViewPresenter;
import com.solnotix.core.issues.presenters.localView.LocalViewPresenter;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.view.AbstractIssuesViewPresenter;
import com.solnotix.core.scan.view.SASTIssuesViewPresenter;
import com.solnotix.core.scan.view.SCAIssuesViewPresenter;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * Interface for the provider of presenters used to manage the presentation and behavior of the main and detail panels
 * for the issues tabs in the scan view.
 */
public interface IssuesPresenterProvider {

    /**
     * @param presenter - Presenter used to manage the SAST issues view.
     * @deprecated Sets the issues view presenter for SAST issues.
     * Use setLocalViewPresenter()
     */
    @Deprecated()
    void setSastIssuesViewPresenter(SASTIssuesViewPresenter presenter);

    /**
     * @param presenter - Presenter used to manage the SCA issues view.
     * @deprecated Sets the issues view presenter for SCA issues.
     * Use setLocalViewPresenter()
     */
    @Deprecated()
    void setScaIssuesViewPresenter(SCAIssuesViewPresenter presenter);

    /**
     * Sets the team presenter
     *
     * @param presenter - Presenter used to manage the team view.
     */
    void setTeamViewPresenter(final TeamViewPresenter presenter);

    /**
     * Sets the local presenter
     *
     * @param presenter - Presenter used to manage the local view.
     */
    void setLocalViewPresenter(final LocalViewPresenter presenter);

    /**
     * Retrieves the issues view presenter associated with the given tab.
     *
     * @param solnoTixIssuesTab The tab for which an associated issues presenter will be returned.
     * @return The <code>AbstractIssuesViewPresenter</code> responsible for controlling the given tab panel.
     */
    @Nullable
    AbstractIssuesViewPresenter getIssuesViewPresenterForTab(SolnoTixIssuesTab solnoTixIssuesTab);

    /**
     * @return {@link SASTIssuesViewPresenter} used to manage the SAST issues view or {@code null} if
     * it hasn't been set before.
     * @deprecated Use getLocalViewPresenter()
     */
    @Deprecated()
    @Nullable
    SASTIssuesViewPresenter getSASTIssuesViewPresenter();

    /**
     * @return {@link SCAIssuesViewPresenter} used to manage the SCA issues view or {@code null} if
     * it hasn't been set before.
     * @deprecated Use getLocalViewPresenter()
     */
    @Deprecated()
    @Nullable
    SCAIssuesViewPresenter getSCAIssuesViewPresenter();

    /**
     * @return {@link TeamViewPresenter} used to manage the team issues view or {@code null} if
     * it hasn't been set before.
     */
    @Nullable
    TeamViewPresenter getTeamViewPresenter();

    /**
     * @return {@link LocalViewPresenter} used to manage the local issues view or {@code null} if
     * it hasn't been set before.
     */
    @Nullable
    LocalViewPresenter getLocalViewPresenter();

    /**
     * @param domain the domain to load the last manual scan state for
     * @return completion stage for the load.
     * @deprecated Loads the last manual scan state for the given domain.
     */
    @Deprecated
    ListenableFuture<Void> loadLastManualScanState(Domain domain);

}
