package com.solnotix.core.services.impl;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.ContributingDetailView;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.scan.view.ContributingDetailViewPresenter;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.ContributingDetailPresenterProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides methods for dealing with the ContributingDetailView Presenter.
 */
public class ContributingDetailPresenterProviderImpl
        extends ProviderBase implements ContributingDetailPresenterProvider {

    private ContributingDetailViewPresenter contributingDetailPresenter;

    /**
     * Constructor for the ContributingDetailPresenterProvider.
     * @param serviceProvider - The service provider needed.
     */
    public ContributingDetailPresenterProviderImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /**
     * Bind to the ContributingDetailView View.
     * @param view ContributingDetailView with which to bind
     */
    @Override
    public void bindToContributingDetailView(@NotNull ContributingDetailView view) {
        // The view is set before updateEventsView, so that update goes to this view.
        getContributingDetailViewPresenter().setView(view);
        Issue selectedIssue = null;
        SolnoTixIssuesTab activeTab = getServiceProvider().getService(IssueTabService.class).getActiveTab();
        // With no active tab, the presenter is updated with a null issue.
        if (activeTab != null) {
            selectedIssue = getServiceProvider().getService(IssueSelectionService.class).getSelectedIssue(activeTab);
        }
        getContributingDetailViewPresenter().updateEventsView(selectedIssue);
    }

    /**
     * Gets the presenter for the view, creating it on first use.
     * @return {@link ContributingDetailViewPresenter} for the view.
     */
    @Override
    public ContributingDetailViewPresenter getContributingDetailViewPresenter() {
        // Created once, with no view. A view is attached later through setView in
        // bindToContributingDetailView.
        if (contributingDetailPresenter == null) {
            contributingDetailPresenter = createContributingDetailViewPresenter(null);
        }
        return contributingDetailPresenter;
    }

    /**
     * Factory method for {@link ContributingDetailViewPresenter}.
     * @param view {@link ContributingDetailView} to bind presenter to.
     * @return New instance of {@link ContributingDetailViewPresenter}.
     */
    @NotNull
    private ContributingDetailViewPresenter createContributingDetailViewPresenter(@Nullable ContributingDetailView view) {
        return new ContributingDetailViewPresenter(getServiceProvider(), view);
    }

}
