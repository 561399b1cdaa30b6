package com.solnotix.example.jobs;

import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.models.SourceDropdownComponentModel;
import com.solnotix.core.issues.presenters.RemoteDetailsCardLayoutPresenter;
import com.solnotix.core.issues.presenters.RemoteDetailsPresenter;
import com.solnotix.core.issues.presenters.RemoteFilterViewPresenter;
import com.solnotix.core.issues.presenters.SourceDropdownComponentPresenter;
import com.solnotix.core.issues.presenters.localView.LocalViewFilterViewPresenter;
import com.solnotix.core.issues.services.SourceConfigurationLoader;
import com.solnotix.core.issues.views.DropdownOrButtonComponent;
import com.solnotix.core.issues.views.RemoteDetailsCardLayoutView;
import com.solnotix.core.issues.views.RemoteDetailsView;
import com.solnotix.core.issues.views.RemoteFilterView;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.SigmaIssue;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.DefaultPopoverView;
import com.solnotix.core.models.view.SigmaIssueDetailsView;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.ScanDetailsPopoverView;
import com.solnotix.core.scan.view.DefaultPopoverPresenter;
import com.solnotix.core.scan.view.ScanDetailsPopoverPresenter;
import com.solnotix.core.scan.view.SigmaIssueDetailsPresenter;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.example.ExampleServiceProvider;
import com.solnotix.example.Recorder;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The IDE's widget factory in the job tests: it builds the sub-presenters that the IDE builds for a view, each on a
 * recording view. The filter panels' view answers the filter list it was last given.
 */
final class CallerUi {

    final Recorder<UiComponentFactory> factory = Recorder.of(UiComponentFactory.class);
    final Recorder<RemoteFilterView> filters = Recorder.of(RemoteFilterView.class);
    final Recorder<DropdownOrButtonComponent> dropdown = Recorder.of(DropdownOrButtonComponent.class);
    final Recorder<RemoteDetailsView> details = Recorder.of(RemoteDetailsView.class);
    final Recorder<RemoteDetailsCardLayoutView> card = Recorder.of(RemoteDetailsCardLayoutView.class);
    final Recorder<SigmaIssueDetailsView> sigma = Recorder.of(SigmaIssueDetailsView.class);
    final Recorder<DefaultPopoverView> popover = Recorder.of(DefaultPopoverView.class);
    private final AtomicReference<Object> filterList = new AtomicReference<>(List.of());

    @SuppressWarnings("unchecked")
    void install(ExampleServiceProvider services) {
        RemoteFilterView filterView = ServerFixtures.answering(RemoteFilterView.class, filters, (method, args) -> {
            if (method.getName().equals("setFilterList")) {
                filterList.set(args[0]);
            }
            return method.getName().equals("getFilterList") ? filterList.get() : null;
        });
        services.replaceService(UiComponentFactory.class, ServerFixtures.answering(UiComponentFactory.class, factory, (method, args) ->
            switch (method.getName()) {
                case "createLocalViewFilterViewComponent" -> new LocalViewFilterViewPresenter(services, filterView, new RemoteFilterModel());
                case "createRemoteFilterViewComponent" -> new RemoteFilterViewPresenter(services, filterView, new RemoteFilterModel());
                case "createSourceSelectionComponent" -> new SourceDropdownComponentPresenter(services,
                    dropdown.proxy, new SourceDropdownComponentModel(), services.getService(SourceConfigurationLoader.class));
                case "setDetailsComponent" -> details(services, args[1]);
                case "buildScanDetailsPopover" -> new ScanDetailsPopoverPresenter(services, Recorder.of(ScanDetailsPopoverView.class).proxy,
                    () -> { }, (ScanType) args[2], (ScanState) args[3], (ScanResult) args[4], null);
                case "showDefaultPopover" -> {
                    DefaultPopoverPresenter presenter = new DefaultPopoverPresenter(services, popover.proxy, () -> { });
                    presenter.parseNotification((NotificationMessage) args[1]);
                    yield presenter;
                }
                default -> null;
            }));
    }

    private Object details(ServiceProvider services, Object issue) {
        if (issue instanceof RemoteIssue remote) {
            new RemoteDetailsCardLayoutPresenter(services, card.proxy, new RemoteDetailsPresenter(services, details.proxy, remote.getTab()), remote);
        } else if (issue instanceof SigmaIssue sigmaIssue) {
            new SigmaIssueDetailsPresenter(services, sigma.proxy, sigmaIssue);
        }
        return null;
    }
}
