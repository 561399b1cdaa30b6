/*
 * Selects or opens tool window tabs and issue views, and creates the SAST, SCA, team and status
 * views. The select and open tab methods require a non-null tab.
 */
package com.solnotix.core.services;

import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.tabs.SolnoTixTab;

import org.jetbrains.annotations.NotNull;

public interface ViewService {
    void selectSolnoTixToolWindowTab(@NotNull SolnoTixTab tab);

    void openSolnoTixToolWindowTab(@NotNull SolnoTixTab tab);

    void openIssuesView(SolnoTixIssuesTab tab);

    void openContributingDetailsView();

    void createSASTIssuesView();

    void createSCAIssuesView();

    void createTeamView();

    void createStatusView();
}
