/*
 * Connects the callbacks of a Coverity issue details view to plugin services when the view is
 * initialized. Choosing an occurrence updates the model and refreshes the selected issue.
 * Dismissing opens a dialog, and CWE or e-learning links open in the web browser. Reselecting
 * selects the issue's main event. Clicking the installed version shows a notification popover and
 * then opens the products navigation panel.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.issues.CoverityIssue;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.models.view.CoverityIssueDetailsView;
import com.solnotix.core.models.view.StatusViewTabEnum;
import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ViewService;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.services.view.StatusViewPresenterProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoverityIssueDetailsPresenter extends AbstractViewPresenter<CoverityIssueDetailsView, CoverityIssue> {

    public CoverityIssueDetailsPresenter(@NotNull ServiceProvider serviceProvider,
            @Nullable CoverityIssueDetailsView view,
            @Nullable CoverityIssue model) {
        super(serviceProvider, view, model);
    }

    @Override
    protected void initView(CoverityIssue model) {
        // The base initialization runs first, so the view and model are in place before the
        // handlers below are attached.
        super.initView(model);

        getView().ifPresent(view -> {
            view.setOnOccurrenceSelected(index -> {
                // The occurrence is changed only when a model is present. The refresh then uses
                // the tab of the model passed to initView, captured by the lambda, not the tab of
                // whatever getModel returns later.
                getModel().ifPresent(m -> m.setSelectedOccurrence(index));
                getServiceProvider().getService(IssueSelectionService.class).refreshSelectedIssueAsync(false,
                        model.getTab());
            });
            view.setOnIssueDismissed(issue -> {
                getServiceProvider().getService(DialogService.class).showDismissDialog(issue);
            });
            view.setOnCweLinkSelected(url -> {
                getServiceProvider().getService(WebBrowserService.class).browse(url);
            });
            view.setOnELearningCourseSelected(url -> {
                getServiceProvider().getService(WebBrowserService.class).browse(url);
            });
            view.setOnReselectIssue(issue -> {
                // Reselecting goes through the same event-selection service as the contributing
                // detail view, starting from the issue's main event.
                getServiceProvider().getService(EventSelectionService.class).selectEventAsync(issue.getMainEvent(), true);
            });
            view.setOnContributingDetailsLinkClicked(() -> {
                getServiceProvider().getService(ViewService.class).openContributingDetailsView();
            });
            view.setOnInstalledVersionTextClicked(() -> {
                // The popover is forced first, and then the status view switches to the products
                // tab, so the user sees both the message and the products panel.
                getServiceProvider().getService(NotificationsCoordinator.class)
                        .forceShowNotificationMessagePopover(
                                NotificationMessageUtils.newInstalledVersionMessage(getServiceProvider()));
                getServiceProvider().getService(StatusViewPresenterProvider.class)
                    .openSelectedNavigationPanel(StatusViewTabEnum.PRODUCTS);
            });
        });
    }

}
