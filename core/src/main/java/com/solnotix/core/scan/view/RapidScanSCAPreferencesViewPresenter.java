/*
 * Connects a preferences view's Black Duck binary picker to tool installation. A chosen path is
 * first checked on disk: a bad path yields a status message, while a good one shows a spinner and
 * sends an Add request to the controller's tool service on a background thread. When the response
 * carries an empty error message, installed-tool state is refreshed, the stored install path is
 * reported to the view, and the onboarding flow either continues or gives way to the products tab.
 * Every view change is posted to the main thread through runViewUpdateForToolOnMain, which applies
 * Black Duck updates only.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.LicensedToolsConfig.Type;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.controller.services.tool.ModifyToolInstallationsResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.ToolService;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.products.strategies.ProductStrategyProvider;
import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.models.view.RapidScanSCALocalBinaryView;
import com.solnotix.core.models.view.RapidScanSCAModel;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ToolStateService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.solnotix.core.utils.validators.BasicValidationInfo;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.solnotix.controller.LicensedToolsConfig.Type.Blackduck;

public class RapidScanSCAPreferencesViewPresenter extends AbstractViewPresenter<RapidScanSCALocalBinaryView, RapidScanSCAModel> {
    private static final CSLogger logger = Logger.getLogger(RapidScanSCAPreferencesViewPresenter.class);

    /**
     * View and model may be null; the methods below reach them only through getView and getModel,
     * whose ifPresent calls skip the work when they are absent.
     */
    public RapidScanSCAPreferencesViewPresenter(@NotNull ServiceProvider serviceProvider, @Nullable RapidScanSCALocalBinaryView view, @Nullable RapidScanSCAModel model) {
        super(serviceProvider, view, model);
    }

    @Override
    protected void initView(RapidScanSCAModel model) {
        super.initView(model);
        // Handlers are registered only when a view exists, so without one no chosen file or link
        // click ever reaches this presenter.
        getView().ifPresent(
                rapidScanSCALocalBinaryView -> {
                    rapidScanSCALocalBinaryView.setOnBDChosenFile(this::validateAndInstallBlackDuck);
                    rapidScanSCALocalBinaryView.setOnProductAndLicensesLinkClicked(this::hidePopoversAndShowPLTab);
                    rapidScanSCALocalBinaryView.setEditButtonAction(this::editPackageSelection);
                    rapidScanSCALocalBinaryView.setResetButtonAction(this::resetPackageSelection);
                }
        );
    }

    private void validateAndInstallBlackDuck(String chosenPath) {
        // The error key's message is shown for every failure of the modify call; the callback runs
        // only after a response whose error message is empty.
        validateAndInstallTool(chosenPath, Type.Blackduck, "PreferencesViewScanEnginesBDInstallationUnsuccessful", () -> {
            // The installed-tool state for the current analysis context is refreshed before the
            // Black Duck entry is read back.
            updateStateOfInstalledTools();
            // The path reported to the user comes from the tool state service, not from the path
            // the user chose.
            sendInstallInfoForToolToView(getInstalledTool(Type.Blackduck).getInstallPath(), "PreferencesViewScanEnginesBDInstalledSuccessfully", Type.Blackduck);
            continueFlowIfOnboarding(Type.Blackduck);
        });
    }

    private void showSpinner(Type toolType) {
        runViewUpdateForToolOnMain(toolType, view -> {
            view.showBDLoadingSpinner(Messages.getMessage("PreferencesViewScanEnginesApplyingSettings"));
        });
    }

    private void validateAndInstallTool(String pathToObject, Type type, String modifyErrorKey, Runnable viewAndModelUpdateCallback) {
        // Validation runs on the calling thread, before any spinner or request.
        BasicValidationInfo validationInfo = validateChosenPath(pathToObject, type);
        if (validationInfo.getIsValid()) {
            showSpinner(type);
            // The request is sent only when a model is present; the model's contents are not read.
            getModel().ifPresent(
                    rapidScanSCAModel -> {
                        modifyToolInstall(pathToObject, type, modifyErrorKey, viewAndModelUpdateCallback);
                    }
            );
        } else {
            showFileValidationErrorMessage(validationInfo, type);
        }
    }

    private void showFileValidationErrorMessage(BasicValidationInfo validationInfo, Type type) {
        runViewUpdateForToolOnMain(type, view -> view.updateBDStatusMessage(validationInfo.getIsValid(), validationInfo.getMessage()));
    }

    private void sendValidationToView(Boolean isValid, String message, Type type) {
        runViewUpdateForToolOnMain(type, (RapidScanSCALocalBinaryView view) -> view.updateBDStatusMessage(isValid, message));
    }

    private void runViewUpdateForToolOnMain(Type type, Consumer<RapidScanSCALocalBinaryView> blackduckUpdate) {
        getView().ifPresent(view -> {
            // The consumer is queued for the main thread, so the caller returns before the view
            // changes.
            Threading.runOnMainThreadAsync(
                    nullable -> {
                        // Only Black Duck updates are applied to this view
                        if (type == Blackduck) {
                            blackduckUpdate.accept(view);
                        }
                        return null;
                    }
            );
        });

    }

    private void modifyToolInstall(String pathToObject, Type toolType, String modifyErrorKey, Runnable viewAndModelUpdateCallback) {
        try {
            // join blocks the calling thread until the background chain finishes, so failures
            // inside the chain surface here as ExecutionException.
            Fluent.beginOnBackgroundThread()
                    .thenAsync(nullable -> modifyToolInstall(toolType, pathToObject))
                    .then((ModifyToolInstallationsResponse modifyToolInstallationsResponse) -> {
                                // A null response is the case where no tool service was available
                                // and the request returned the fallback future, so that case is
                                // logged and reported with the same error message.
                                if (modifyToolInstallationsResponse != null) {
                                    // Success is judged only by an empty error message, not by the
                                    // absence of an error object.
                                    if (modifyToolInstallationsResponse.getError().getMessage().isEmpty()) {
                                        viewAndModelUpdateCallback.run();
                                    } else {
                                        logger.warn(new StringBuilder("Error occurred in response when modify tool install of").append(toolType.name()).append(modifyToolInstallationsResponse.getError().getMessage()).toString());
                                        sendValidationToView(false, Messages.getMessage(modifyErrorKey), toolType);
                                    }
                                } else {
                                    logger.warn(new StringBuilder("Unable to get response during modify tool install of ").append(toolType.name()).toString());
                                    sendValidationToView(false, Messages.getMessage(modifyErrorKey), toolType);
                                }
                            }
                    ).join();
        } catch (ExecutionException e) {
            // Exceptions from the request or the success callback end up here, and the user sees
            // the same error message as for a failed response.
            logger.warn("Exception while modifying tool install ", e);
            sendValidationToView(false, Messages.getMessage(modifyErrorKey), toolType);
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private InstalledToolInfo getInstalledTool(Type toolType) {
        // The tool is looked up by type in ToolStateService; for Black Duck the caller reads its
        // install path from the result.
        InstalledToolInfo blackDuckInfo = getServiceProvider().getService(ToolStateService.class).getToolInfo(toolType);
        return blackDuckInfo;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private ArrayList<InstalledToolInfo> updateStateOfInstalledTools() {
        // The refresh is keyed by the context id from AnalysisContextService, so it covers only
        // the active analysis context.
        ArrayList<InstalledToolInfo> installedTools =
                getServiceProvider().getService(AnalysisContextObservationService.class)
                        .updateStateOfInstalledTools(getServiceProvider().getService(AnalysisContextService.class).getContextId());
        return installedTools;
    }

    @Nullable
    private ListenableFuture<ModifyToolInstallationsResponse> modifyToolInstall(Type toolType, String pathToToolObject) {
        // The tool service is optional, so the request is built before knowing whether it can be
        // sent.
        Optional<ToolService> toolServiceOptional = getServiceProvider().getService(ControllerClientService.class).getToolService();
        ModifyToolInstallationsRequest.Builder modifyToolInstallationsRequestBuilder = ModifyToolInstallationsRequest.newBuilder();
        modifyToolInstallationsRequestBuilder.setAction(ModifyToolInstallationsRequest.Action.Add);
        // The request always uses the Add action and packs the user's path and the tool type into
        // a single tool config.
        LicensedToolsConfig licensedToolsConfig = LicensedToolsConfig.newBuilder().setInstallPath(pathToToolObject).setType(toolType).build();
        ModifyToolInstallationsRequest modifyToolInstallationsRequest = modifyToolInstallationsRequestBuilder.setToolConfig(licensedToolsConfig).build();
        // When no tool service exists, the controller is not called and the future from
        // MoreFutures.immediateNull() is returned instead.
        return (ListenableFuture<ModifyToolInstallationsResponse>) toolServiceOptional
                .map(toolService -> toolService.modifyToolInstallations(modifyToolInstallationsRequest))
                .orElse(MoreFutures.immediateNull());
    }

    /**
     * Checks run in order: existence first, then regular-file status. For example, an existing
     * directory fails the second check and gets the Black Duck invalid-file message, or the
     * static-engine message for other types. A valid path returns an empty message.
     */
    protected BasicValidationInfo validateChosenPath(String chosenPath, Type type) {
        File chosenFile = new File(chosenPath);
        if (!chosenFile.exists()) {
            return new BasicValidationInfo(false, Messages.getMessage("PreferencesViewScanEnginesProvidedPathDoesNotExists"));
        }
        if (!chosenFile.isFile()) {
            return new BasicValidationInfo(false, Messages.getMessage(type == Blackduck ? "PreferencesViewScanEnginesBDInvalidFileProvidedPathDoesNotExists" : "PreferencesViewScanEnginesStaticInvalidFileProvidedPathDoesNotExists"));
        }
        return new BasicValidationInfo(true, "");
    }

    private void hidePopoversAndShowPLTab() {
        // Shows the products tab and then closes the current product popover and any notification
        // popover, so the tab is not hidden behind them.
        getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
        getServiceProvider().getService(ProductsCoordinator.class).hideCurrentPopover();
        getServiceProvider().getService(NotificationsCoordinator.class).hideNotificationMessagePopover();
    }

    private void continueFlowIfOnboarding(Type type) {
        ProductStrategyProvider productStrategyProvider = getServiceProvider().getService(ProductStrategyProvider.class);
        Optional<ProductStrategy> productStrategyInOnboardingFlow = productStrategyProvider.getProductStrategyInOnboardingFlow();
        // During onboarding, the flow is handed the installed tool type to carry on from this
        // step.
        productStrategyInOnboardingFlow.ifPresent(onboardingFlow -> onboardingFlow.continueOnboardingToolInstallFlow(type));
        // With no product strategy in onboarding, the user is sent to the products tab instead.
        if(productStrategyInOnboardingFlow.isEmpty() || productStrategyInOnboardingFlow == null)
        {
            hidePopoversAndShowPLTab();
        }
        // The setup-error notification for this tool type is removed in both branches.
        getServiceProvider().getService(NotificationsCoordinator.class).removeSetupErrorNotification(type);
    }

    private void sendInstallInfoForToolToView(String pathToToolObject, String messageKey, Type type) {
        // MessageFormat places the install path into the message's placeholders, and the true flag
        // marks the status as a success.
        sendValidationToView(true, MessageFormat.format(Messages.getMessage(messageKey), pathToToolObject), type);
    }

    private void editPackageSelection() {
    }

    private void resetPackageSelection() {
    }
}
