/*
 * Stands in for the IDE's widget factory during the job tests, building real presenters over
 * recording proxy views. install registers the factory, and it must run before the core starts.
 * bind then hands over the status view and waits until its tiles and tool rows exist. Every view
 * made on demand is kept in a public map or field, keyed by product, by row or by class, so the
 * tests can read what the presenters did to it. A null from any answering lambda means that method
 * has nothing to return.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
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
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.AddLicensePopoverView;
import com.solnotix.core.models.view.DefaultPopoverModel;
import com.solnotix.core.models.view.DefaultPopoverView;
import com.solnotix.core.models.view.DownloadPopoverView;
import com.solnotix.core.models.view.EmailVerificationPopoverView;
import com.solnotix.core.models.view.EnterpriseProductTileView;
import com.solnotix.core.models.view.NotificationsTabView;
import com.solnotix.core.models.view.PopoverDisplayingView;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.ProductTileView;
import com.solnotix.core.models.view.ProductsTabView;
import com.solnotix.core.models.view.RemediationView;
import com.solnotix.core.models.view.ScanDetailsPopoverView;
import com.solnotix.core.models.view.SigmaIssueDetailsView;
import com.solnotix.core.models.view.StandardEditionProductTileView;
import com.solnotix.core.models.view.StatusView;
import com.solnotix.core.models.view.ToolDetailsView;
import com.solnotix.core.models.view.UpdatePopoverView;
import com.solnotix.core.models.view.WelcomeMessagePopoverView;
import com.solnotix.core.scan.view.AddLicensePopoverPresenter;
import com.solnotix.core.scan.view.DefaultPopoverPresenter;
import com.solnotix.core.scan.view.DownloadPopoverPresenter;
import com.solnotix.core.scan.view.EmailVerificationPopoverPresenter;
import com.solnotix.core.scan.view.PopoverPresenter;
import com.solnotix.core.scan.view.RemediationComponentPresenter;
import com.solnotix.core.scan.view.ScanDetailsPopoverPresenter;
import com.solnotix.core.scan.view.SigmaIssueDetailsPresenter;
import com.solnotix.core.scan.view.UpdatePopoverPresenter;
import com.solnotix.core.scan.view.WelcomeMessagePopoverPresenter;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.example.ExampleServiceProvider;
import com.solnotix.example.Recorder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The IDE's widget factory in the job tests: it builds the sub-presenters that the IDE builds for a view, each on a
 * recording view: the status view's Notifications and Products tabs with their tiles and popovers, the filter panels
 * (whose view answers the filter list it was last given), the source dropdown and the issue details.
 */
final class CallerUi {

    /**
     * Records every call the core makes on the factory, whatever the lambda in install answers.
     */
    final Recorder<UiComponentFactory> factory = Recorder.of(UiComponentFactory.class);
    final Recorder<StatusView> status = Recorder.of(StatusView.class);
    final Recorder<ProductsTabView> productsTab = Recorder.of(ProductsTabView.class);
    final Recorder<NotificationsTabView> notificationsTab = Recorder.of(NotificationsTabView.class);
    /** The tiles by product, and their tool rows by "PRODUCT/main" or "PRODUCT/secondary". */
    final Map<ProductTileEnum, Recorder<? extends ProductTileView>> tiles = new ConcurrentHashMap<>();
    /**
     * Holds the tile proxies that were handed to presenters, next to their recorders in tiles.
     */
    final Map<ProductTileEnum, ProductTileView> tileViews = new ConcurrentHashMap<>();
    final Map<String, Recorder<ToolDetailsView>> tools = new ConcurrentHashMap<>();
    /** The view of the popover of each kind shown last. */
    final Map<Class<?>, Recorder<?>> popovers = new ConcurrentHashMap<>();
    /**
     * The status view answers its two tab getters with the shared tab proxies, so the presenter
     * always gets the same tab views that the tests inspect.
     */
    final StatusView statusView = Recorder.answering(StatusView.class, status, (method, args) -> switch (method.getName()) {
        case "getProductsTabView" -> productsTab.proxy;
        case "getNotificationsTabView" -> notificationsTab.proxy;
        default -> null;
    });
    final Recorder<RemoteFilterView> filters = Recorder.of(RemoteFilterView.class);
    final Recorder<RemoteDetailsView> details = Recorder.of(RemoteDetailsView.class);
    final Recorder<RemoteDetailsCardLayoutView> card = Recorder.of(RemoteDetailsCardLayoutView.class);
    final Recorder<SigmaIssueDetailsView> sigma = Recorder.of(SigmaIssueDetailsView.class);
    /**
     * Starts as an empty list, so a getFilterList before any setFilterList returns an empty list
     * and not null.
     */
    private final AtomicReference<Object> filterList = new AtomicReference<>(List.of());

    /**
     * Registers the fakes as the caller's UI factory; call before start.
     */
    @SuppressWarnings("unchecked")
    void install(ExampleServiceProvider services) {
        // The local and remote filter presenters share this one view, so the last list set by
        // either of them is what both read back.
        RemoteFilterView filterView = Recorder.answering(RemoteFilterView.class, filters, (method, args) -> {
            if (method.getName().equals("setFilterList")) {
                filterList.set(args[0]);
            }
            return method.getName().equals("getFilterList") ? filterList.get() : null;
        });
        // The factory method's name picks the case. In the popover cases, args[0] is the IDE view
        // that shows the popover and args[1] is the notification to parse.
        services.replaceService(UiComponentFactory.class, Recorder.answering(UiComponentFactory.class, factory, (method, args) ->
            switch (method.getName()) {
                case "getStandardEditionTile" -> tile(ProductTileEnum.STANDARD_EDITION, StandardEditionProductTileView.class);
                // args[1] is the product strategy, and its tile enum chooses the key in tiles.
                case "getProductTile" -> tile(((ProductStrategy) args[1]).getProductTileEnum(), EnterpriseProductTileView.class);
                case "showDownloadPopover" -> shown(new DownloadPopoverPresenter(services, view(DownloadPopoverView.class), closing(args[0])), args[1]);
                case "showWelcomePopover" -> shown(new WelcomeMessagePopoverPresenter(services, view(WelcomeMessagePopoverView.class), closing(args[0])), args[1]);
                case "showDefaultPopover" -> shown(new DefaultPopoverPresenter(services, view(DefaultPopoverView.class), closing(args[0])), args[1]);
                case "showAddLicensePopover" -> shown(new AddLicensePopoverPresenter(services, view(AddLicensePopoverView.class), closing(args[0])), args[1]);
                case "showEmailVerificationPopover" ->
                    shown(new EmailVerificationPopoverPresenter(services, view(EmailVerificationPopoverView.class), closing(args[0])), args[1]);
                // The update popover gets its tool type, text and action from args[1] to args[3],
                // with no notification to parse. Closing still hides args[0].
                case "showUpdatePopover" -> new UpdatePopoverPresenter(services, view(UpdatePopoverView.class),
                    (LicensedToolsConfig.Type) args[1], (String) args[2], (Runnable) args[3], closing(args[0]));
                case "createLocalViewFilterViewComponent" -> new LocalViewFilterViewPresenter(services, filterView, new RemoteFilterModel());
                case "createRemoteFilterViewComponent" -> new RemoteFilterViewPresenter(services, filterView, new RemoteFilterModel());
                case "createSourceSelectionComponent" -> new SourceDropdownComponentPresenter(services, Recorder.of(DropdownOrButtonComponent.class).proxy,
                    new SourceDropdownComponentModel(), services.getService(SourceConfigurationLoader.class));
                // args[1] is the issue whose details should be shown. The presenters are built as
                // a side effect, so the factory answers null.
                case "setDetailsComponent" -> details(services, args[1]);
                case "buildScanDetailsPopover" -> scanDetails(services, args);
                default -> null;
            }));
    }

    /**
     * Returns the recorder of the latest popover view of that class, or null if none of that class
     * was shown. The unchecked cast holds because view stores each recorder under its own class.
     */
    @SuppressWarnings("unchecked")
    <T> Recorder<T> popover(Class<T> type) {
        return (Recorder<T>) popovers.get(type);
    }

    /**
     * Binds the status view as the IDE does when it creates it, and waits for the products tab's three tiles
     * (Polaris is off) and their five engine rows.
     */
    void bind(ServiceProvider services) throws Exception {
        // Binding is what makes the presenter ask the factory for tiles. The tiles and tools maps
        // fill as those calls come in, possibly on other threads, which is why both are concurrent
        // maps polled here.
        services.getService(StatusViewPresenterProvider.class).bindToStatusView(statusView);
        Recorder.until(() -> tiles.size() == 3 && tools.size() == 5);
    }

    /**
     * The tile proxy answers its main and secondary tool getters with a recorder per key of
     * product plus "/main" or "/secondary". computeIfAbsent means repeated calls return the same
     * row.
     */
    private <T extends ProductTileView> T tile(ProductTileEnum product, Class<T> type) {
        Recorder<T> recorder = Recorder.of(type);
        T tile = Recorder.answering(type, recorder, (method, args) -> switch (method.getName()) {
            case "getMainToolDetails" -> tools.computeIfAbsent(product + "/main", key -> Recorder.of(ToolDetailsView.class)).proxy;
            case "getSecondaryToolDetails" -> tools.computeIfAbsent(product + "/secondary", key -> Recorder.of(ToolDetailsView.class)).proxy;
            default -> null;
        });
        tileViews.put(product, tile);
        tiles.put(product, recorder);
        return tile;
    }

    /**
     * Registering the recorder under its class replaces any earlier popover of that class, so
     * popover(type) always finds the most recent one.
     */
    private <T> T view(Class<T> type) {
        Recorder<T> recorder = Recorder.of(type);
        popovers.put(type, recorder);
        return recorder.proxy;
    }

    /**
     * The presenter's close action hides the popover on the IDE view it was shown in. The cast
     * fails with ClassCastException if args[0] is not a PopoverDisplayingView.
     */
    private static Runnable closing(Object view) {
        return ((PopoverDisplayingView<?>) view)::hidePopover;
    }

    /**
     * The presenter parses the notification before it is returned, so its view already holds the
     * message's content when the core gets the presenter.
     */
    private static PopoverPresenter<?, ?> shown(PopoverPresenter<?, ?> presenter, Object message) {
        presenter.parseNotification((NotificationMessage) message);
        return presenter;
    }

    /** The scan details popover with its remediation part, which closes as the IDE's popover closes. */
    private static ScanDetailsPopoverPresenter scanDetails(ServiceProvider services, Object[] args) {
        // The close action, scan type, state and result come from args[5], args[2], args[3] and
        // args[4].
        ScanDetailsPopoverPresenter popover = new ScanDetailsPopoverPresenter(services, Recorder.of(ScanDetailsPopoverView.class).proxy,
            (Runnable) args[5], (ScanType) args[2], (ScanState) args[3], (ScanResult) args[4], null);
        popover.addRemediationPresenter(new RemediationComponentPresenter(services, Recorder.of(RemediationView.class).proxy,
            new DefaultPopoverModel()));
        return popover;
    }

    /**
     * A remote issue gets a card layout wrapping a details presenter for the issue's tab. A Sigma
     * issue gets the Sigma details presenter. Any other issue type builds nothing. All of them
     * draw on the shared card, details and sigma recorders.
     */
    private Object details(ServiceProvider services, Object issue) {
        if (issue instanceof RemoteIssue remote) {
            new RemoteDetailsCardLayoutPresenter(services, card.proxy, new RemoteDetailsPresenter(services, details.proxy, remote.getTab()), remote);
        } else if (issue instanceof SigmaIssue sigmaIssue) {
            new SigmaIssueDetailsPresenter(services, sigma.proxy, sigmaIssue);
        }
        return null;
    }
}
