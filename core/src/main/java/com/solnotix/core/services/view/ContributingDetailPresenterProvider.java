package com.solnotix.core.services.view;

import com.solnotix.core.models.view.ContributingDetailView;
import com.solnotix.core.scan.view.ContributingDetailViewPresenter;

import org.jetbrains.annotations.NotNull;

/**
 * Service contract for associating a BD contributing details panel to its controlling presenter and providing access to
 * that presenter.
 */
public interface ContributingDetailPresenterProvider {
    /**
     * Binds a BD contributing details panel to its presenter.
     *
     * @param contributingDetailView The panel to associate with a presenter.
     */
    void bindToContributingDetailView(@NotNull ContributingDetailView contributingDetailView);

    /**
     * Retrieves the contributing details panel presenter.
     *
     * @return The contributing details panel presenter.
     */
    ContributingDetailViewPresenter getContributingDetailViewPresenter();
}
