/*
 * Shows the remediation choices for a notification in a popover and carries out the one the user
 * picks. parseNotification records the notification's tool type, rebuilds the view's sections from
 * its additional content, and stores the user and project config file locations on the model. The
 * view reports each button click as a remediation content id. A background handler then routes
 * that id to services such as tool update, log collection, retry or skip download, preference
 * pages, editors and the browser, and passes unknown ids on to registered RemediationProvider
 * instances. The toolType field is written on the main thread and read by the click handler and by
 * isRemediationSupported, and every view change is posted to the main thread.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.CollectLogsRequest;
import com.solnotix.controller.CollectLogsResponse;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.NotificationMessage.AdditionalContent;
import com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction;
import com.solnotix.controller.services.tool.SetupToolRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.converters.scan.NotificationMessageToToolTypeConverter;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.products.strategies.ProductStrategyProvider;
import com.solnotix.core.models.utils.NotificationMessageUtils;
import com.solnotix.core.models.view.DefaultPopoverModel;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.RemediationView;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.OpenPreferencePageService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.concurrent.Threading;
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
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemediationComponentPresenter extends PopoverPresenter<RemediationView, DefaultPopoverModel> {
	private static final CSLogger logger = Logger.getLogger(RemediationComponentPresenter.class);

	/**
	 * Registered with the view in the constructor and called with the folder path the view passes.
	 */
	private final Consumer<String> onOpenFolderClicked = DesktopIOUtils::openFolder;
	/**
	 * Stays Unknown until parseNotification converts a notification. While it is Unknown, no tool
	 * is added to the setup request and a retry download falls through to the Coverity branch.
	 */
	private LicensedToolsConfig.Type toolType = LicensedToolsConfig.Type.Unknown;

	public RemediationComponentPresenter(@NotNull ServiceProvider serviceProvider,
										 @Nullable RemediationView view,
										 @Nullable DefaultPopoverModel model) {
		super(serviceProvider, view, model, () -> {});

		// Instance field initializers run before the constructor body, so
		// onRemediationButtonClicked is already set here even though it is declared further down.
		// With no view, no handlers are wired.
		getView().ifPresent(remediationView ->
			Threading.runOnMainThreadAsync(t -> {
				remediationView.setOnRemediationButtonClicked(this.onRemediationButtonClicked);
				remediationView.setOnOpenFolderButtonClicked(this.onOpenFolderClicked);

				return null;
			}));
	}

	@Override
	protected void initView(DefaultPopoverModel model) {
		super.initView(model);
	}

	@Override
	public void parseNotification(NotificationMessage notification) {
		super.parseNotification(notification);
		// The whole body runs only when a view exists, so without one toolType stays Unknown and
		// the model is not updated.
		getView().ifPresent(v ->
			Threading.runOnMainThreadAsync(t -> {
				// Set before createRemediation because isRemediationSupported reads toolType to
				// decide whether the local-binary action is shown.
				toolType = new NotificationMessageToToolTypeConverter().convert(notification);
				AnalysisContextService acService = getServiceProvider().getService(AnalysisContextService.class);
				// createRemediation posts its own main-thread task, so the sections are rebuilt
				// after this task finishes.
				createRemediation(notification);

				String userConfLocation = notification.getUserCoverityConfLocation();
				String projectConfLocation = notification.getProjectCoverityConfLocation();

				// A null or empty user location leaves whatever value the model already holds.
				if (StringUtils.isNotEmpty(userConfLocation)) {
					getModel().ifPresent(model -> {
						model.setUserCoverityConfLocation(userConfLocation);
					});
				}

				// A null or empty project location is replaced by the analysis context's
				// project-level path, so the open-project-conf action always gets a path from one
				// source or the other.
				if (StringUtils.isEmpty(projectConfLocation)) {
					getModel().ifPresent(model -> {
						model.setProjectCoverityConfLocation(acService.getProjectLevelCoverityConfPath());
					});
				} else {
					getModel().ifPresent(model -> {
						model.setProjectCoverityConfLocation(projectConfLocation);
					});
				}

				return null;
			}));
	}

	/**
	 * Type.Coverity maps to "coverity-analysis". Every other type, Unknown and Sigma included,
	 * maps to "blackduck".
	 */
	private void addBeginningInstallationNotification(LicensedToolsConfig.Type type) {
		getServiceProvider().getService(NotificationsCoordinator.class).addOrUpdateAlert(
						NotificationMessageUtils.newBeginningInstallationMessage(
								getServiceProvider(),
								(type == LicensedToolsConfig.Type.Coverity) ? "coverity-analysis" : "blackduck"));
	}

	/**
	 * The stored path is later added to the log collection request as a scanned file.
	 */
	public void setScannedFilePath(String scannedFilePath) {
		getModel().ifPresent(model ->{
			model.setScanFilePath(scannedFilePath);
		});
	}

	public Optional<RemediationView> getRemediationComponent() {
		return this.getView();
	}

	/**
	 * Each click is handled on a background thread. The setup request is built for every id, but
	 * only the update case sends it.
	 */
	private final Consumer<String> onRemediationButtonClicked = remediationContentId -> {
		Fluent.beginOnBackgroundThread()
			.then(() -> {
				final AnalysisContextService acService = getServiceProvider().getService(AnalysisContextService.class);
				final SetupToolRequest.Builder builder = SetupToolRequest.newBuilder()
						.setContextId(acService.getContextId())
						.setProjectRootPath(acService.getContextRoot());
				ProductStrategyProvider productStrategyProvider = getServiceProvider().getService(ProductStrategyProvider.class);
				// An Unknown type is left out, so the request then names no tool.
				if (toolType != LicensedToolsConfig.Type.Unknown) {
                    builder.addTool(toolType);
				}

				SetupToolRequest setupRequest = builder.build();

				switch (remediationContentId) {
					case "remediation.do.update":
						addBeginningInstallationNotification(toolType);
						getServiceProvider().getService(ControllerClientService.class).getToolService()
								.ifPresent(toolService -> toolService.updateToolsAsync(setupRequest));
						break;

					case "remediation.collect.diagnostics":
						getModel().ifPresent(defaultPopoverModel -> {
							CollectLogsRequest.Builder collectLogsRequestBuilder = CollectLogsRequest.newBuilder();
							try {
								// The receiver chain runs before the argument is evaluated, so the
								// context id is already set when getAllPluginLogFiles throws. The
								// error is logged and the request is still sent, just without the
								// extra log locations.
								collectLogsRequestBuilder
									.setContextId(acService.getContextId())
									.addAllAdditionalLocations(LoggerUtils.getAllPluginLogFiles());
							} catch (IOException e) {
								logger.error("Exception while exporting logs", e);
							}
							// A null scan path is skipped, so logs can be collected before any
							// file has been scanned.
							if (defaultPopoverModel.getScanFilePath() != null) {
								collectLogsRequestBuilder.addScannedFiles(defaultPopoverModel.getScanFilePath());
							}
							getServiceProvider().getService(ControllerClientService.class)
								.getDiagnosticService()
								.ifPresent(diagnosticService -> {
									// When the future completes, the view's label shows whether
									// the status was Success, along with the message and archive
									// location. With no diagnostic service, nothing is sent and
									// the label is left as it was.
									MoreFutures.transform(diagnosticService.collectLogs(collectLogsRequestBuilder.build()),
										collectLogsResponse -> {
										this.getView().ifPresent(view ->
											view.setLastResponseExportLogsLabelContent(
													collectLogsResponse.getStatus().equals(CollectLogsResponse.Status.Success),
													collectLogsResponse.getMessage(),
													collectLogsResponse.getArchiveLocation()));
										return null;
									});
								});
						});
						break;
					case "remediation.retry.download":
						// The cached entitlement picks the strategy tile. An entitled user goes
						// through that product's tile, anyone else through STANDARD_EDITION. Any
						// type other than Blackduck or Sigma, Unknown included, retries Coverity
						// through the COVERITY tile.
						Entitlement entitlement = getServiceProvider().getService(EntitlementService.class).getCachedProductEntitlement();
						if (toolType == LicensedToolsConfig.Type.Blackduck) {
							if (entitlement.isBlackDuckEntitled()) {
								productStrategyProvider.getProductStrategy(ProductTileEnum.BLACKDUCK).retryDownload(LicensedToolsConfig.Type.Blackduck);
							} else {
								productStrategyProvider.getProductStrategy(ProductTileEnum.STANDARD_EDITION).retryDownload(LicensedToolsConfig.Type.Blackduck);
							}
						} else if (toolType == LicensedToolsConfig.Type.Sigma) {
							if (entitlement.isCoverityEntitled()) {
								productStrategyProvider.getProductStrategy(ProductTileEnum.COVERITY).retryDownload(LicensedToolsConfig.Type.Sigma);
							} else {
								productStrategyProvider.getProductStrategy(ProductTileEnum.STANDARD_EDITION).retryDownload(LicensedToolsConfig.Type.Sigma);
							}
						} else {
							productStrategyProvider.getProductStrategy(ProductTileEnum.COVERITY).retryDownload(LicensedToolsConfig.Type.Coverity);
						}

						// After a retry, the products tab is forced visible so the download's
						// progress can be seen, and the notification popover is closed.
						getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
						getServiceProvider().getService(NotificationsCoordinator.class).hideNotificationMessagePopover();
						break;

					case "remediation.skip.download":
						// If an onboarding flow is running, it continues with this tool type and
						// the tab and popovers are left as they are.
						Optional<ProductStrategy> productStrategyInOnboardingFlow = productStrategyProvider.getProductStrategyInOnboardingFlow();
						if (productStrategyInOnboardingFlow.isPresent()) {
							productStrategyInOnboardingFlow.get().continueOnboardingToolInstallFlow(toolType);
						} else {
							getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
							getServiceProvider().getService(ProductsCoordinator.class).hideCurrentPopover();
							getServiceProvider().getService(NotificationsCoordinator.class).hideNotificationMessagePopover();
						}

						break;
					case "remediation.use.local.binary":
						// The page depends on the tool type: Blackduck and Sigma have their own
						// rapid scan pages, and any other type opens the analysis settings page.
						if (toolType == LicensedToolsConfig.Type.Blackduck) {
							getServiceProvider().getService(OpenPreferencePageService.class).openPreferencePage(
									OpenPreferencePageService.PreferencePageEnum.RAPID_SCAN_SCA_PAGE);
						} else if (toolType == LicensedToolsConfig.Type.Sigma) {
							getServiceProvider().getService(OpenPreferencePageService.class).openPreferencePage(
									OpenPreferencePageService.PreferencePageEnum.RAPID_SCAN_STATIC_PAGE);
						} else {
							getServiceProvider().getService(OpenPreferencePageService.class).openPreferencePage(
									OpenPreferencePageService.PreferencePageEnum.ANALYSIS_SETTINGS_PAGE);
						}
						break;
					case "remediation.contact.sales":
						getServiceProvider().getService(UrlService.class).getContactSalesAction();
						break;

					case "web.help.bd.url.requirements":
						UrlUtils.createUrlAndRun(
								"https://docs.vendor.example/bundle/latest/page/topics/sca/r_cfg_sca.html",
								u -> getServiceProvider().getService(WebBrowserService.class).browse(u));
                        break;
					case "remediation.open.project.conf":
						getModel().ifPresent(model -> {
							getServiceProvider().getService(EditorService.class).openTextEditor(model.getProjectCoverityConfLocation(), true);
						});
                        break;
					case "remediation.open.user.conf":
						getModel().ifPresent(model -> {
							getServiceProvider().getService(EditorService.class).openTextEditor(model.getUserCoverityConfLocation(), true);
						});
                        break;
					// Both ids fall through to the same community page.
					case "remediation.community.portal":
					case "remediation.contact.support":
						UrlUtils.createUrlAndRun(
								"https://community.vendor.example/s/product-hub",
								u -> getServiceProvider().getService(WebBrowserService.class).browse(u));
						break;
					default:
						// Every provider receives every unmatched id. The warning is logged only
						// when no provider is registered, not when the providers ignore the id.
						ImmutableList<RemediationProvider> providers = getServiceProvider().getProviders(RemediationProvider.class);
						for (RemediationProvider provider : providers) {
							provider.handleRemediationAction(remediationContentId);
						}
						if (providers.isEmpty()) {
							logger.warn("Unhandled remediation item: " + remediationContentId);
						}
						break;
				}
			});
	};

	/**
	 * Rebuilds the remediation sections of the view from the message's additional content.
	 */
	private void createRemediation(NotificationMessage message) {
		// resetUI runs first so that a second notification replaces the earlier sections instead
		// of adding to them.
		getView().ifPresent(view ->
			Threading.runOnMainThreadAsync(t -> {
				// Remove and create new
				view.resetUI();

				// Entries whose source id is "hideScanLog" are dropped before the providers see
				// the list, so a provider cannot bring them back by filtering.
				List<AdditionalContent> additionalContent = message.getAdditionalContentList()
                    .stream()
					.filter(ac -> !ac.getSourceId().equals("hideScanLog"))
                    .collect(Collectors.toList());

				for (RemediationProvider provider : getServiceProvider().getProviders(RemediationProvider.class)) {
					provider.appendAdditionalContentList(message, additionalContent);
				}

				// Counted after the providers append and before unsupported entries are skipped.
				// For example, two entries where one is later skipped still set useExpander, so
				// the header appears above a single section.
				boolean useExpander = additionalContent.size() > 1;
				boolean first = true;
				for (AdditionalContent content : additionalContent) {
					List<RemediationAction> remediationList = content.getRemediationActionsList();

					if (!isRemediationSupported(remediationList, view.getUnsupportedRemediationID())) {
						continue;
					}

					// The first section shown never gets a title, and later ones get their title
					// only when useExpander is set. For example, with three entries of which the
					// first is unsupported, the second becomes the untitled first section and the
					// third gets a title.
					view.addSection(
						useExpander && !first ?
							message.getRemediationTitleForAdditionalContent(content) :
							null,
					    content.getContent(),
					    remediationList);

					// The header is added once, right after the first section shown.
					if (first && useExpander) {
						view.addHeader(Messages.getMessage("RemediationComponentPossibleSolutionsText"));
					}

					first = false;
				}

				return null;
			})
		);
    }

	/**
	 * Returns true if supported or null list, false for unsupported list
	 */
	private boolean isRemediationSupported(List<RemediationAction> remediations, String unsupportedRemediationId) {
		// A null action list counts as supported. One disallowed action hides the whole content
		// entry, not just that action.
		if (remediations != null) {
			for (RemediationAction remediation : remediations) {
				String remediationId = remediation.getId();

				// The local-binary action is offered only for Blackduck and Sigma. Any other type,
				// Unknown included, rejects the entry.
				if (remediationId.equals("remediation.use.local.binary") &&
						toolType != LicensedToolsConfig.Type.Blackduck && toolType != LicensedToolsConfig.Type.Sigma) {
					return false;
				}
				// The view names one id it cannot show, and any entry containing that id is
				// rejected.
				if (remediationId.equals(unsupportedRemediationId)) {
					return false;
				}
			}
		}
		return true;
	}
}
