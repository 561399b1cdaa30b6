/*
 * Shows a dismiss dialog for an issue and, when the user entered a comment, flips the issue's
 * dismissed state through IssueTriageService with that comment.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.view.DismissDialog;
import com.solnotix.core.scan.IssueTriageService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.AbstractViewPresenter;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Presenter for the DismissDialog Model/View
 */
public class DismissDialogPresenter extends AbstractViewPresenter<DismissDialog, Issue> {

    public DismissDialogPresenter(@NotNull ServiceProvider serviceProvider,
                                  @Nullable DismissDialog view,
                                  @Nullable Issue model) {
        super(serviceProvider, view, model);
    }

    public void showDialog() {
        // AtomicReference carries the comment out of the lambda; it stays null when there is no
        // view, which skips the triage call.
        AtomicReference<String> retVal = new AtomicReference<>();
        getView().ifPresent(view -> retVal.set(view.showAndReturnComment()));
        getModel().ifPresent(model1 -> {
            String comment = retVal.get();
            // A null or empty comment sends nothing. Otherwise the requested status is the
            // opposite of isDismissed, so an already dismissed issue is marked not dismissed.
            if (StringUtils.isNotEmpty(comment)) {
                getServiceProvider().getService(IssueTriageService.class).setDismissedStatusAsync(
                        model1.getIssueId(), !model1.isDismissed(), comment);
            }
        });
    }
}
