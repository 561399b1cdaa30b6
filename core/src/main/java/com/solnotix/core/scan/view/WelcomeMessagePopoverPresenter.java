/*
 * Wires every link on the welcome popover to an action and fills the popover title from a
 * notification. initView builds one Runnable per link. Most pass an address, from UrlService or a
 * fixed string, through UrlUtils.createUrlAndRun to WebBrowserService.browse. One asks
 * ProductsCoordinator to force the products tab into view. The handlers are attached only when a
 * view is present, and parseNotification later copies the notification's description into the
 * title.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.WelcomeMessagePopoverView;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.utils.UrlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WelcomeMessagePopoverPresenter extends PopoverPresenter<WelcomeMessagePopoverView, Model> {
    public WelcomeMessagePopoverPresenter(@NotNull ServiceProvider serviceProvider, @Nullable WelcomeMessagePopoverView view, Runnable closeCallback) {
        // The model is an empty anonymous Model, because this popover keeps no data of its own
        // beyond what the base presenter needs.
        super(serviceProvider, view, new Model() {
        }, closeCallback);
    }

    @Override
    protected void initView(Model model) {
        super.initView(model);

        // UrlService is resolved once and captured by the quick-tour handlers, but each handler
        // reads its address from it only when clicked, so the address in use is the one current at
        // click time.
        UrlService urlService = getServiceProvider().getService(UrlService.class);
        
        // WebBrowserService is looked up through the provider inside each click handler rather
        // than captured here, so every click resolves it afresh.
        Runnable onPolarisQuickTourClicked = () -> UrlUtils.createUrlAndRun(urlService.getPolarisQuickTourAddress(),
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        Runnable onSolnoTixQuickTourClicked = () -> UrlUtils.createUrlAndRun(urlService.getStandardEditionQuickTourAddress(),
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        Runnable onCoverityQuickTourClicked = () -> UrlUtils.createUrlAndRun(urlService.getCoverityQuickTourAddress(),
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        Runnable onBlackDuckQuickTourClicked = () -> UrlUtils.createUrlAndRun(urlService.getBlackDuckQuickTourAddress(),
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        // Documentation and product-page targets are literal strings in these handlers, so
        // retargeting one means editing that handler's string directly.
        Runnable onManualScansDocLinkClicked = () -> UrlUtils.createUrlAndRun("https://docs.vendor.example/bundle/solnotix_latest/page/topics/coverity/r_code_sight_issues_sast.html",
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        Runnable onDocumentationLinkClicked = () -> UrlUtils.createUrlAndRun("https://docs.vendor.example/bundle/solnotix_latest/page/topics/welcome/c_code_sight_welcome.html",
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        // A mailto address with a percent-encoded subject goes through the same browse path, so
        // opening it is left entirely to WebBrowserService.
        Runnable onSBOMEmailRequestClicked = () -> UrlUtils.createUrlAndRun("mailto:sbom_request@vendor.example?subject=Code%20Sight%20SBOM%20Request",
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        // This is the only handler that opens no address; it switches to the in-app products tab
        // through ProductsCoordinator.
        Runnable onProductsAndLicensesLinkClicked = () ->
            getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();

        Runnable onPolarisProductLinkClicked = () -> UrlUtils.createUrlAndRun("https://www.vendor.example/platform.html",
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        Runnable onCoverityProductLinkClicked = () -> UrlUtils.createUrlAndRun("https://www.vendor.example/static-analysis-tools-sast/coverity.html",
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        Runnable onBlackDuckSCAProductLinkClicked = () -> UrlUtils.createUrlAndRun("https://www.vendor.example/software-composition-analysis-tools/sca.html",
                url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        Runnable onSRMProductLinkClicked = () -> UrlUtils.createUrlAndRun("https://www.vendor.example/software-risk-manager.html",
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        Runnable onCSSEProductLinkClicked = () -> UrlUtils.createUrlAndRun("https://www.vendor.example/blog/code-sight-standard-edition-for-developers.html",
            url -> getServiceProvider().getService(WebBrowserService.class).browse(url));

        // The constructor accepts a null view; in that case nothing is attached and the handlers
        // built above are discarded.
        getView().ifPresent(view -> {
            view.setOnPolarisQuickTourClicked(onPolarisQuickTourClicked);
            view.setOnSolnoTixQuickTourLinkClicked(onSolnoTixQuickTourClicked);
            view.setOnCoverityQuickTourLinkClicked(onCoverityQuickTourClicked);
            view.setOnBlackDuckQuickTourClicked(onBlackDuckQuickTourClicked);
            view.setOnManualScansDocLinkClicked(onManualScansDocLinkClicked);
            view.setOnDocumentationLinkClicked(onDocumentationLinkClicked);
            view.setOnSBOMEmailRequestClicked(onSBOMEmailRequestClicked);

            view.setOnProductsAndLicensesLinkClicked(onProductsAndLicensesLinkClicked);
            view.setOnPolarisProductLinkClicked(onPolarisProductLinkClicked);
            view.setOnCoverityProductLinkClicked(onCoverityProductLinkClicked);
            view.setOnBlackDuckSCAProductLinkClicked(onBlackDuckSCAProductLinkClicked);
            view.setOnSRMProductLinkClicked(onSRMProductLinkClicked);
            view.setOnCSSEProductLinkClicked(onCSSEProductLinkClicked);
        });
    }

    @Override
    public void parseNotification(NotificationMessage notification) {
        super.parseNotification(notification);

        // The base class still sees a null notification, because super is called before this
        // check; only the title update is skipped.
        if (notification == null) {
            return;
        }

        getView().ifPresent(view -> view.setTitleText(notification.getDescription()));
    }
}
