/*
 * Presents a remote issue in a card layout and has no model of its own. If the issue already
 * carries details at construction, it schedules work on the main thread that runs only while the
 * view is present. That work pushes the details into the shared RemoteDetailsPresenter and then
 * switches the card to the details view.
 */
package com.solnotix.core.issues.presenters;

import com.solnotix.core.issues.models.RemoteIssueDetails;
import com.solnotix.core.issues.views.RemoteDetailsCardLayoutView;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.view.AbstractViewPresenter;

import org.jetbrains.annotations.NotNull;

public class RemoteDetailsCardLayoutPresenter extends AbstractViewPresenter<RemoteDetailsCardLayoutView, Model> {

    private final RemoteDetailsPresenter detailsPresenter;

    public RemoteDetailsCardLayoutPresenter(
            @NotNull ServiceProvider serviceProvider,
            @NotNull RemoteDetailsCardLayoutView view,
            @NotNull RemoteDetailsPresenter detailsPresenter,
            RemoteIssue issue
    ) {
        super(serviceProvider, view, null);

        this.detailsPresenter = detailsPresenter;
        // The issue is dereferenced here, so it must be non-null. When it has no details, nothing
        // is scheduled by this presenter.
        if (issue.hasDetails()) {
            updateIssueDetails(issue.getDetails());
        }
    }

    private void updateIssueDetails(RemoteIssueDetails details) {
        Fluent.beginOnMainThread()
                .then(() -> {
                    getView().ifPresent(view -> {
                        detailsPresenter.update(details);
                        view.showDetails();
                    });
                });
    }

}
