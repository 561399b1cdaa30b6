/*
 * Drives the general notification popover: parseNotification reads a NotificationMessage into the
 * view and a DefaultPopoverModel, and the view calls back into this presenter when a remediation
 * or open-folder button is clicked. The tool type converted from the latest notification is kept
 * in a field that both the remediation support filter and the click handler read, so
 * parseNotification must run before content is built or buttons act on it. Remediation clicks are
 * scheduled through Fluent and dispatched by action ID to controller services, coordinators,
 * editors, the browser or RemediationProvider extensions.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.CollectLogsRequest;
import com.solnotix.controller.CollectLogsResponse;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.tool.SetupToolRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.converters.scan.NotificationMessageToToolTypeConverter;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.products.strategies.ProductStrategyProvider;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.models.view.DefaultPopoverModel;
import com.solnotix.core.models.view.DefaultPopoverView;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.OpenPreferencePageService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.providers.RemediationProvider;
import com.solnotix.core.utils.DesktopIOUtils;
import com.solnotix.core.utils.LoggerUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.UrlUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Presenter to manage the popover model and view.
 */
public class DefaultPopoverPresenter extends PopoverPresenter<DefaultPopoverView, DefaultPopoverModel> {

    private static final CSLogger logger = Logger.getLogger(PopoverPresenter.class.getName());

    /**
     * Kept separately from the superclass so defaultCloseAction can run it when the popover is
     * closed normally.
     */
    private final Runnable closeCallback;

    /**
     * Tool type of the last parsed notification. It stays Unknown until parseNotification runs
     * with a view present. While it is Unknown, no tool is added to setup requests, and retries go
     * to the COVERITY strategy.
     */
    private LicensedToolsConfig.Type toolType = LicensedToolsConfig.Type.Unknown;
    /**
     * Dispatches a clicked remediation action ID. The body is scheduled with
     * Fluent.beginOnBackgroundThread rather than run in the click callback. The SetupToolRequest
     * is built for every ID, but only the update case sends it.
     */
    private final Consumer<String> onRemediationButtonClicked = remediationContentId -> {
        Fluent.beginOnBackgroundThread().then(() -> {
            AnalysisContextService acService = getServiceProvider().getService(AnalysisContextService.class);
            SetupToolRequest.Builder builder = SetupToolRequest.newBuilder().
                    setContextId(acService.getContextId()).
                    setProjectRootPath(acService.getContextRoot());
            ProductStrategyProvider productStrategyProvider = getServiceProvider().getService(ProductStrategyProvider.class);
            // Unknown is left out, so the request then names no tool.
            if(toolType != LicensedToolsConfig.Type.Unknown) {
                builder.addTool(toolType);
            }
            SetupToolRequest setupRequest = builder.build();
            switch (remediationContentId) {
                case "remediation.do.update":
                    // The beginning-installation alert is posted before the async update starts;
                    // if the controller offers no tool service, the alert still appears and no
                    // request is sent.
                    addBeginningInstallationNotification(toolType);
                    getServiceProvider().getService(ControllerClientService.class).getToolService().ifPresent(toolService -> {
                        toolService.updateToolsAsync(setupRequest);
                    });
                    break;
                case "remediation.skip.download":
                    // Continue the onboarding flow if one is in progress.
                    Optional<ProductStrategy> productStrategyInOnboardingFlow = productStrategyProvider.getProductStrategyInOnboardingFlow();
                    // Without an onboarding flow, the products tab is shown and both the product
                    // popover and the notification popover are hidden. With one, the strategy
                    // continues that flow for the current tool type and no popover is hidden here.
                    if(! productStrategyInOnboardingFlow.isPresent()) {
                        // Do original non-onboarding flow actions: show product tab and close this popover.
                        getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
                        getServiceProvider().getService(ProductsCoordinator.class).hideCurrentPopover();
                        getServiceProvider().getService(NotificationsCoordinator.class).hideNotificationMessagePopover();
                        break;
                    }
                    productStrategyInOnboardingFlow.get().continueOnboardingToolInstallFlow(toolType);
                    break;
                case "remediation.contact.sales":
                    getServiceProvider().getService(UrlService.class).getContactSalesAction();
                    break;
                case "remediation.contact.support":
                    UrlUtils.createUrlAndRun("https://support.example/s/community-hub", u -> getServiceProvider().getService(WebBrowserService.class).browse(u));
                    break;
                case "remediation.community.portal":
                    UrlUtils.createUrlAndRun("https://support.example/s/community-hub", u -> getServiceProvider().getService(WebBrowserService.class).browse(u));
                    break;
                case "web.help.bd.url.requirements":
                    UrlUtils.createUrlAndRun("https://docs.example/bundle/latest/page/topics/requirements.html",
                            u -> getServiceProvider().getService(WebBrowserService.class).browse(u));
                    break;
                case "remediation.open.project.conf":
                    // The path comes from the model, which parseNotification fills either from the
                    // notification or from the analysis context's project-level path.
                    getModel().ifPresent(model ->
                            getServiceProvider().
                                    getService(EditorService.class).
                                    openTextEditor(model.getProjectCoverityConfLocation(), true));
                    break;

                case "remediation.open.user.conf":
                    // The user-level path is set only when a notification carried a non-empty one,
                    // so it can still hold an earlier notification's value.
                    getModel().ifPresent(model ->
                            getServiceProvider().
                                    getService(EditorService.class).
                                    openTextEditor(model.getUserCoverityConfLocation(), true));
                    break;
                case "remediation.retry.download":
                    Entitlement entitlement = getServiceProvider().getService(EntitlementService.class).getCachedProductEntitlement();
                    // Chooses which product strategy retries. For example, toolType Blackduck with
                    // isBlackDuckEntitled false goes to STANDARD_EDITION, still retrying
                    // Blackduck. Any type other than Blackduck or Sigma, Unknown included, retries
                    // Coverity through the COVERITY strategy.
                    if(toolType == LicensedToolsConfig.Type.Blackduck) {
                        if(entitlement.isBlackDuckEntitled()) {
                            productStrategyProvider.getProductStrategy(ProductTileEnum.BLACKDUCK).retryDownload(LicensedToolsConfig.Type.Blackduck);
                        }
                        else productStrategyProvider.getProductStrategy(ProductTileEnum.STANDARD_EDITION).retryDownload(LicensedToolsConfig.Type.Blackduck);
                    }
                    else if(toolType == LicensedToolsConfig.Type.Sigma) {
                        if(entitlement.isCoverityEntitled()) {
                            productStrategyProvider.getProductStrategy(ProductTileEnum.COVERITY).retryDownload(LicensedToolsConfig.Type.Sigma);
                        }
                        else productStrategyProvider.getProductStrategy(ProductTileEnum.STANDARD_EDITION).retryDownload(LicensedToolsConfig.Type.Sigma);
                    }
                    else {
                        productStrategyProvider.getProductStrategy(ProductTileEnum.COVERITY).retryDownload(LicensedToolsConfig.Type.Coverity);
                    }
                    // After a retry the products tab is forced open and the notification popover
                    // hidden, whichever strategy was used.
                    getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
                    getServiceProvider().getService(NotificationsCoordinator.class).hideNotificationMessagePopover();
                    break;
                case "remediation.collect.diagnostics":
                    getModel().ifPresent(defaultPopoverModel -> {
                        CollectLogsRequest.Builder collectLogsRequestBuilder = CollectLogsRequest.newBuilder();
                        try {
                            // The context ID is set before the log-file list is read, so an
                            // IOException there only leaves out the extra log locations and the
                            // request is still sent.
                            collectLogsRequestBuilder.setContextId(acService.getContextId())
                                    .addAllAdditionalLocations(LoggerUtils.getAllPluginLogFiles());
                        } catch (IOException e) {
                            logger.error("Exception while exporting logs", e);
                        }
                        // The scanned file is attached only when setScannedFilePath stored one.
                        if (defaultPopoverModel.getScanFilePath() != null)
                            collectLogsRequestBuilder
                                    .addScannedFiles(defaultPopoverModel.getScanFilePath());
                        getServiceProvider().getService(ControllerClientService.class)
                                .getDiagnosticService()
                                .ifPresent(diagnosticService -> {
                                    // When the collect-logs future completes, the view shows
                                    // whether the status was Success along with the message and
                                    // archive location. The transform returns null because only
                                    // this side effect is used.
                                    MoreFutures.transform(diagnosticService.collectLogs(collectLogsRequestBuilder.build()), response -> {
                                        // Update popover text in popover view
                                        getView().ifPresent(defaultPopoverView -> defaultPopoverView.setLastResponseExportLogsLabelContent(
                                                response.getStatus().equals(CollectLogsResponse.Status.Success),
                                                response.getMessage(),
                                                response.getArchiveLocation()));
                                        return null;
                                    });
                                });
                    });
                    break;
                case "remediation.use.local.binary":
                    // Open the preference page matching the tool type.
                    if(toolType == LicensedToolsConfig.Type.Blackduck) {
                        getServiceProvider().getService(OpenPreferencePageService.class).openPreferencePage(OpenPreferencePageService.PreferencePageEnum.RAPID_SCAN_SCA_PAGE);
                    }
                    else if(toolType == LicensedToolsConfig.Type.Sigma) {
                        getServiceProvider().getService(OpenPreferencePageService.class).openPreferencePage(OpenPreferencePageService.PreferencePageEnum.RAPID_SCAN_STATIC_PAGE);
                    }
                    else {
                        getServiceProvider().getService(OpenPreferencePageService.class).openPreferencePage(OpenPreferencePageService.PreferencePageEnum.ANALYSIS_SETTINGS_PAGE);
                    }
                    break;
                default:
                    // Unmatched IDs go to every registered RemediationProvider, each deciding
                    // whether to act. The warning is logged only when no providers are registered
                    // at all, not when none of them handled the ID.
                    ImmutableList<RemediationProvider> providers = getServiceProvider().getProviders(RemediationProvider.class);
                    for (RemediationProvider provider : providers) {
                        provider.handleRemediationAction(remediationContentId);
                    }
                    if (providers.isEmpty())
                        logger.warn("Unhandled remediation item: " + remediationContentId);
            }
        });
    };

    /**
     * Passed to the view unchanged; the folder path string comes from the view.
     */
    private final Consumer<String> onOpenFolderClicked = DesktopIOUtils::openFolder;

    /**
     * Starts with a fresh DefaultPopoverModel and wires both button callbacks into the view; when
     * getView is empty, no callbacks are registered.
     */
    public DefaultPopoverPresenter(@NotNull ServiceProvider serviceProvider,
                                   DefaultPopoverView view,
                                   Runnable closeCallback) {
        super(serviceProvider, view, new DefaultPopoverModel(), closeCallback);

        this.closeCallback = closeCallback;

        getView().ifPresent(v -> v.setOnRemediationButtonClicked(onRemediationButtonClicked));
        getView().ifPresent(v -> v.setOnOpenFolderButtonClicked(onOpenFolderClicked));
    }

    @Override
    public void parseNotification(NotificationMessage notification) {
        super.parseNotification(notification);

        getView().ifPresent(v -> {
            // toolType is set before createContent because its support filter reads it, and it is
            // updated only when a view is present.
            this.toolType = new NotificationMessageToToolTypeConverter().convert(notification);

            AnalysisContextService acService = getServiceProvider().getService(AnalysisContextService.class);

            // Falls back to the description when the first content title is null or empty, since
            // StringUtils.isEmpty treats both alike.
            String title = notification.getFirstContentTitle();
            if (StringUtils.isEmpty(title)) {
                title = notification.getDescription();
            }
            v.setTitleAndSeverity(title, notification.getSeverity());
            createContent(notification);

            String userConfLocation = notification.getUserCoverityConfLocation();
            String projectConfLocation = notification.getProjectCoverityConfLocation();
            // An empty user path keeps whatever the model already holds, while an empty project
            // path is replaced by the analysis context's project-level path.
            if (StringUtils.isNotEmpty(userConfLocation)) {
                getModel().ifPresent(model -> model.setUserCoverityConfLocation(userConfLocation));
            }
            if (StringUtils.isEmpty(projectConfLocation)) {
                getModel().ifPresent(model -> model.setProjectCoverityConfLocation(acService.getProjectLevelCoverityConfPath()));
            } else {
                getModel().ifPresent(model -> model.setProjectCoverityConfLocation(projectConfLocation));
            }

            // Component-details errors close by broadcasting HIDE_BLACKDUCK_POPOVER through
            // PluginStateService instead of running the close callback.
            if (notification.isComponentDetailsError()) {
                v.setOnCloseAction(this::blackDuckErrorDetailsCloseAction);
            } else {
                v.setOnCloseAction(this::defaultCloseAction);
            }
        });
    }

    /**
     * Only Type.Coverity maps to "coverity-analysis"; every other type, Sigma and Unknown
     * included, is announced as "blackduck".
     */
    private void addBeginningInstallationNotification(LicensedToolsConfig.Type type) {
        getServiceProvider().getService(NotificationsCoordinator.class).addOrUpdateAlert(NotificationMessageUtils.newBeginningInstallationMessage(getServiceProvider(),
                type == LicensedToolsConfig.Type.Coverity ? "coverity-analysis" : "blackduck"));
    }

    /**
     * Stored for the collect-diagnostics action, which attaches this path to its log request.
     */
    public void setScannedFilePath(String scannedFilePath) {
        getModel().ifPresent(defaultPopoverModel -> defaultPopoverModel.setScanFilePath(scannedFilePath));
    }

    private void createContent(NotificationMessage message) {
        getView().ifPresent(view -> {
            // Copied into a mutable list so each RemediationProvider can append entries after the
            // notification's own.
            ArrayList<com.solnotix.controller.NotificationMessage.AdditionalContent> additionalContent = new ArrayList<>(message.getAdditionalContentList());
            ImmutableList<RemediationProvider> providers = getServiceProvider().getProviders(RemediationProvider.class);
            for (RemediationProvider provider : providers) {
                provider.appendAdditionalContentList(message, additionalContent);
            }

            // Counted before unsupported entries are filtered out, so two entries with one of them
            // skipped still use the expander layout.
            boolean useExpander = additionalContent.size() > 1;

            boolean first = true;
            for (com.solnotix.controller.NotificationMessage.AdditionalContent content : additionalContent) {
                List<com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction> remediationList = content.getRemediationActionsList();
                if (!isRemediationSupported(remediationList, view.getUnsupportedRemediationID())) {
                    continue;
                }

                // The first shown section gets no title and is followed by the possible-solutions
                // header; later sections are titled. For example, with entries A (unsupported), B
                // and C: A is skipped, B is added untitled, the header follows, then C with its
                // remediation title.
                view.addSection(useExpander && !first ? message.getRemediationTitleForAdditionalContent(content) : null, content);
                if (first && useExpander)
                    view.addHeader(Messages.getMessage("DefaultPopoverPossibleSolutions"));
                first = false;
            }
        });
    }

    /**
     * Returns false as soon as an action is the local-binary one while toolType is neither
     * Blackduck nor Sigma, or an action matches the view's unsupported ID. A null or empty action
     * list counts as supported.
     */
    private boolean isRemediationSupported(List<com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction> remediations, String unsupportedRemediationId) {
        if (remediations != null) {
            for (com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction remediation : remediations) {
                String remediationId = remediation.getId();
                // A local binary can only be used for Black Duck and Sigma.
                if ((remediationId.equals("remediation.use.local.binary")) &&
                        (!((toolType == LicensedToolsConfig.Type.Blackduck) ||
                                (toolType == LicensedToolsConfig.Type.Sigma))
                        )) {
                    return false;
                }
                if (remediationId.equals(unsupportedRemediationId))
                    return false;
            }
        }
        return true;
    }

    private void defaultCloseAction() {
        closeCallback.run();
    }

    private void blackDuckErrorDetailsCloseAction() {
        getServiceProvider().getService(PluginStateService.class).notifyListenersOfStateChange(PluginStateService.PluginStateTypeEnum.HIDE_BLACKDUCK_POPOVER);
    }
}
