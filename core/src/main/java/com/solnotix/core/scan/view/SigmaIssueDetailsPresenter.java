/*
 * Wires the Sigma issue details view to app services. Choosing an occurrence stores it on the
 * issue model and refreshes the Code Analysis selection, while the other callbacks open the
 * dismiss dialog, reselect the issue's main event, open contributing details, or show the
 * installed-version message together with the Products panel.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.issues.SigmaIssue;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.models.view.SigmaIssueDetailsView;
import com.solnotix.core.models.view.StatusViewTabEnum;
import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ViewService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.services.view.StatusViewPresenterProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SigmaIssueDetailsPresenter extends AbstractViewPresenter<SigmaIssueDetailsView, SigmaIssue> {

  public SigmaIssueDetailsPresenter(@NotNull ServiceProvider serviceProvider,
                                    @Nullable SigmaIssueDetailsView view, @Nullable SigmaIssue model) {
    super(serviceProvider, view, model);
  }

  @Override
  protected void initView(SigmaIssue model) {
    super.initView(model);
    getView().ifPresent(view -> {
      view.setOnOccurrenceSelected(selection -> {
        // The occurrence is stored on the model before the refresh, so the refresh sees the new
        // selection; with no model only the refresh runs.
        getModel().ifPresent(issue -> issue.setSelectedOccurrence(selection));
        getServiceProvider().getService(IssueSelectionService.class).refreshSelectedIssueAsync(false, SolnoTixIssuesTab.CODE_ANALYSIS);
      });
      view.setOnIssueDismissed(sigmaIssue -> {
        getServiceProvider().getService(DialogService.class).showDismissDialog(sigmaIssue);
      });
      // Uses the issue passed in by the view, not the presenter's model, and selects its main
      // event.
      view.setOnReselectIssue(sigmaIssue -> {
        EventSelectionService eventSelectionService = getServiceProvider().getService(EventSelectionService.class);
        eventSelectionService.selectEventAsync(sigmaIssue.getMainEvent(), true);
      });
      view.setOnContributingDetailsLinkClicked(() -> {
        getServiceProvider().getService(ViewService.class).openContributingDetailsView();
      });
      view.setOnInstalledVersionTextClicked(() -> {
        // The version message is built from the service provider, shown as a popover, and then the
        // Products navigation panel is opened.
        getServiceProvider().getService(NotificationsCoordinator.class)
            .forceShowNotificationMessagePopover(NotificationMessageUtils.newInstalledVersionMessage(getServiceProvider()));
        getServiceProvider().getService(StatusViewPresenterProvider.class).openSelectedNavigationPanel(StatusViewTabEnum.PRODUCTS);
      });
    });
  }
}
