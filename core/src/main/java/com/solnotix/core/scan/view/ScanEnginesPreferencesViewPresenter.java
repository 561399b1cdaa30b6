/*
 * Runs the scan-engine preferences screen, where the user picks a local binary for Type.Sigma or
 * Type.Blackduck and registers it with the controller. initView wires the view callbacks and seeds
 * the model from ToolStateService. A chosen file is checked on disk, a spinner is shown, and an
 * Add ModifyToolInstallations request runs on a background thread that is joined before returning.
 * On success Blackduck refreshes installed-tool state and continues onboarding, while Sigma stores
 * the path in the model and then writes it into the user configuration, whose response does the
 * refresh and onboarding step. View changes are posted to the main thread.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.LicensedToolsConfig.Type;
import com.solnotix.controller.StringValue;
import com.solnotix.controller.UserConfig;
import com.solnotix.controller.ValueSource;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.controller.services.config.UpdateConfigurationResponse;
import com.solnotix.controller.services.tool.GetInstalledToolsRequest;
import com.solnotix.controller.services.tool.GetInstalledToolsRequest.InstalledToolsFilter;
import com.solnotix.controller.services.tool.GetInstalledToolsResponse;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest.Builder;
import com.solnotix.controller.services.tool.ModifyToolInstallationsResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.ToolService;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.products.strategies.ProductStrategyProvider;
import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.models.view.ScanEnginesLocalBinaryModel;
import com.solnotix.core.models.view.ScanEnginesLocalBinaryView;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ConfigurationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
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
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model keeps an original and a chosen Sigma path plus a modified flag; reset copies the
 * original back over the chosen one.
 */
public class ScanEnginesPreferencesViewPresenter
    extends AbstractViewPresenter<ScanEnginesLocalBinaryView, ScanEnginesLocalBinaryModel> {
  private static final CSLogger logger = Logger.getLogger(ScanEnginesPreferencesViewPresenter.class);

  /**
   * View and model may be null; every step reaches them through getView() or getModel() ifPresent,
   * so updates are skipped when either is absent.
   */
  public ScanEnginesPreferencesViewPresenter(@NotNull ServiceProvider serviceProvider,
                                             @Nullable ScanEnginesLocalBinaryView view,
                                             @Nullable ScanEnginesLocalBinaryModel model) {
    super(serviceProvider, view, model);
  }

  @Override
  protected void initView(ScanEnginesLocalBinaryModel model) {
    super.initView(model);
    // Each handler receives the picked file path, or nothing for the link.
    getView().ifPresent(view -> {
      view.setOnSigmaChosenFile(this::validateAndInstallSigma);
      view.setOnBDChosenFile(this::validateAndInstallBlackDuck);
      view.setOnProductAndLicensesLinkClicked(this::hidePopoversAndShowPLTab);
    });
    // Must run before initializeSigmaPathAndVersionInfo, which reads the chosen path that
    // initializeModel copies from the installed tool.
    initializeModel();
    getModel().ifPresent(this::initializeSigmaPathAndVersionInfo);
  }

  /**
   * The path is always sent, even when empty, but the status message appears only for a non-empty
   * path and uses the version ToolStateService reports, not one read from the file.
   */
  private void initializeSigmaPathAndVersionInfo(ScanEnginesLocalBinaryModel model) {
    sendSigmaFilePathToView(model.getChosenSigmaPath());
    if (StringUtils.isNotEmpty(model.getChosenSigmaPath())) {
      sendInstallInfoForToolToView(getInstalledTool(Type.Sigma).getVersion(),
          "PreferencesViewScanEnginesStaticCurrentlyConfigured", Type.Sigma);
    }
  }

  /**
   * Clears the modified flag, then overwrites both paths only when ToolStateService reports a
   * non-empty install path; with an empty path the model keeps whatever paths it already had.
   */
  private void initializeModel() {
    String sigmaInstallPath = getInstalledTool(Type.Sigma).getInstallPath();

    getModel().ifPresent(model -> model.setModified(false));

    if (StringUtils.isNotEmpty(sigmaInstallPath)) {
      getModel().ifPresent(model -> {
        model.setOriginalSigmaPath(sigmaInstallPath);
        model.setChosenSigmaPath(sigmaInstallPath);
      });
    }
  }

  /**
   * Only the model and view are rolled back; nothing is reinstalled and the user configuration is
   * left as it is.
   */
  public void reset() {
    getModel().ifPresent(model -> {
      model.setChosenSigmaPath(model.getOriginalSigmaPath());
      model.setModified(false);
    });

    // The status is refreshed on the main thread after the model change, so it shows the restored
    // path.
    resetSigmaStatusMessages();
  }

  private void validateAndInstallBlackDuck(String possibleBlackduckInstallLocation) {
    validateAndInstallTool(possibleBlackduckInstallLocation, Type.Blackduck,
        "PreferencesViewScanEnginesBDInstallationUnsuccessful", () -> {
          // Installed-tool state is refreshed before the install path is read back for the success
          // message, and that message shows the path, not a version.
          updateStateOfInstalledTools();
          sendInstallInfoForToolToView(
              getInstalledTool(Type.Blackduck).getInstallPath(),
              "PreferencesViewScanEnginesBDInstalledSuccessfully", Type.Blackduck);
          continueFlowIfOnboarding(Type.Blackduck);
        });
  }

  private void validateAndInstallSigma(String possibleSigmaInstallPath) {
    // The callback sets this holder, because a lambda cannot assign a local variable; the join
    // inside modifyToolInstall means it has already run by the check below.
    AtomicReference<Boolean> installed = new AtomicReference<>(false);
    Boolean validated = validateAndInstallTool(possibleSigmaInstallPath, Type.Sigma,
        "PreferencesViewScanEnginesStaticInstallationUnsuccessful", () -> {
          installed.set(true);
          sendInstallInfoForToolToView(
              findImportedSigmaVersion(possibleSigmaInstallPath),
              "PreferencesViewScanEnginesStaticInstalledSuccessfully", Type.Sigma);
          getModel().ifPresent(model -> {
            model.setChosenSigmaPath(possibleSigmaInstallPath);
            model.setModified(true);
            sendSigmaFilePathToView(model.getChosenSigmaPath());
          });
        });
    // The config write needs both a path that passed the file check and a controller response
    // without an error; a failed check returns false, and a failed request leaves installed false.
    if (validated && installed.get()) {
      getModel().ifPresent(model -> updateSigmaConfig(model.getChosenSigmaPath()));
    }
  }

  private void showSpinner(Type tool) {
    // The two tools show different spinner texts, validating for Sigma and applying settings for
    // Blackduck.
    runViewUpdateForToolOnMain(tool, view -> view.showSigmaLoadingSpinner(Messages.getMessage("PreferencesViewScanEnginesValidatingBinary")),
        view -> view.showBDLoadingSpinner(Messages.getMessage("PreferencesViewScanEnginesApplyingSettings")));
  }

  /**
   * Returns false only when the path fails the file check. True means the request was attempted;
   * whether it succeeded is signalled only by the callback running.
   */
  private Boolean validateAndInstallTool(String possibleToolInstallPath, Type tool,
                                         String unsuccessfulToolInstallMessage,
                                         Runnable updateModelAndViewForToolCallback) {
    BasicValidationInfo validation = validateChosenPath(possibleToolInstallPath, tool);
    if (validation.getIsValid()) {
      showSpinner(tool);
      // The request is sent only while a model is attached.
      getModel().ifPresent(model -> modifyToolInstall(possibleToolInstallPath, tool, unsuccessfulToolInstallMessage, updateModelAndViewForToolCallback));
    } else {
      showFileValidationErrorMessage(validation, tool);
      return false;
    }

    return true;
  }

  private void showFileValidationErrorMessage(BasicValidationInfo validation, Type tool) {
    runViewUpdateForToolOnMain(tool, view -> view.updateSigmaStatusMessage(validation.getIsValid(), validation.getMessage()),
        view -> view.updateBDStatusMessage(validation.getIsValid(), validation.getMessage()));
  }

  private void sendValidationToView(Boolean valid, String validationMessage, Type tool) {
    runViewUpdateForToolOnMain(tool,
        view -> view.updateSigmaStatusMessage(valid, validationMessage),
        view -> view.updateBDStatusMessage(valid, validationMessage));
  }

  /**
   * Picks the update for the given tool and posts it to the main thread without waiting. Any Type
   * other than Sigma or Blackduck, or a missing view, leads to no update.
   */
  private void runViewUpdateForToolOnMain(Type tool, Consumer<ScanEnginesLocalBinaryView> sigmaUpdate,
                                          Consumer<ScanEnginesLocalBinaryView> blackduckUpdate) {
    getView().ifPresent(view -> Threading.runOnMainThreadAsync(unused -> {
      if (tool == Type.Sigma) {
        sigmaUpdate.accept(view);
      } else if (tool == Type.Blackduck) {
        blackduckUpdate.accept(view);
      }
      return null;
    }));
  }

  /**
   * Blocks the caller until the background request and its handler finish. A null response, a
   * non-empty error message or an ExecutionException from join each log a warning and show the
   * tool's failure message.
   */
  private void modifyToolInstall(String possibleToolInstallLocation, Type tool,
                                 String unsuccessfulMessageKey,
                                 Runnable updateModelAndViewForToolCallback) {
    try {
      Fluent.beginOnBackgroundThread()
          .thenAsync(unused -> modifyToolInstall(tool, possibleToolInstallLocation))
          .then((ModifyToolInstallationsResponse response) -> {
            // The inner modifyToolInstall returns null when no ToolService is available, so that
            // case ends up here as a failure.
            if (response != null) {
              // An empty error message counts as success, and only then does the tool-specific
              // callback run.
              if (response.getError().getMessage().isEmpty()) {
                updateModelAndViewForToolCallback.run();
              } else {
                logger.warn(new StringBuilder().append("Error occurred in response when modify tool install of")
                    .append(tool.name())
                    .append(response.getError().getMessage()).toString());
                sendValidationToView(false, Messages.getMessage(unsuccessfulMessageKey), tool);
              }
            } else {
              logger.warn(new StringBuilder().append("Unable to get response during modify tool install of ")
                  .append(tool.name()).toString());
              sendValidationToView(false, Messages.getMessage(unsuccessfulMessageKey), tool);
            }
          })
          // Wait for the async call to complete so that the UI can be properly updated.
          .join();
    } catch (ExecutionException e) {
      logger.warn("Exception while modifying tool install ", e);
      sendValidationToView(false, Messages.getMessage(unsuccessfulMessageKey), tool);
    }
  }

  private InstalledToolInfo getInstalledTool(Type tool) {
    return getServiceProvider().getService(ToolStateService.class).getToolInfo(tool);
  }

  /**
   * Asks the controller for every installed tool, inactive ones included, and takes any whose
   * install path equals sigmaPath as a string. For example, a path that differs only by a trailing
   * separator does not match. With no ToolService, a null response, no match or an exception, the
   * result is "".
   */
  private String findImportedSigmaVersion(String sigmaPath) {
    AtomicReference<String> version = new AtomicReference<>("");

    InstalledToolsFilter installedToolsFilter =
        InstalledToolsFilter.newBuilder().setReturnActiveOnly(false).build();
    GetInstalledToolsRequest installedToolsRequest =
        GetInstalledToolsRequest.newBuilder()
            .setContextId(getServiceProvider().getService(AnalysisContextService.class).getContextId())
            .setFilter(installedToolsFilter)
            .build();

    getServiceProvider().getService(ControllerClientService.class).getToolService()
        .ifPresent(ts ->
            {
              try {
                Fluent.beginOnBackgroundThread()
                    .thenAsync(unused -> ts.getInstalledToolsAsync(installedToolsRequest))
                    .then((GetInstalledToolsResponse response) ->
                    {
                      if (response != null) {
                        version.set(response.getInstalledToolsList().stream()
                            .filter(tool -> Objects.equals(tool.getFoundTool().getInstallPath(), sigmaPath))
                            .findAny()
                            .map(tool -> tool.getFoundTool().getVersion())
                            .orElse(""));
                      }
                    })
                    .join();
              } catch (ExecutionException e) {
                logger.warn("Error occurred in response when determining install rapid static version");
              }
            }
        );
    return version.get();
  }

  private ArrayList<InstalledToolInfo> updateStateOfInstalledTools() {
    // Refreshes installed tools for the current analysis context id.
    return getServiceProvider().getService(AnalysisContextObservationService.class).updateStateOfInstalledTools(
        getServiceProvider().getService(AnalysisContextService.class).getContextId()
    );
  }

  /**
   * Reads the current user config, using the default instance when null, and copies it with only
   * the Sigma installation location replaced; all other settings stay. The new value is tagged
   * with source code_sight_user.
   */
  private void updateSigmaConfig(String possibleSigmaInstallPath) {
    final ConfigurationService configurationService = getServiceProvider().getService(ConfigurationService.class);
    configurationService.getUserConfigurationAndHandleResponse(originalConfig -> {
      if (originalConfig == null) {
        originalConfig = UserConfig.getDefaultInstance();
      }

      final StringValue installLocation = StringValue.newBuilder()
          .setValue(possibleSigmaInstallPath)
          .setSource(ValueSource.newBuilder().setType(ValueSource.Type.code_sight_user).build())
          .build();

      final UserConfig updatedUserConfig = originalConfig.toBuilder()
          .setSigmaConfig(originalConfig.getSigmaConfig().toBuilder()
              .setInstallationLocation(installLocation))
          .build();

      configurationService.updateConfigurationAndHandleResponse(
          UpdateConfigurationRequest.newBuilder().setUserConfig(updatedUserConfig).build(),
          (UpdateConfigurationResponse response) -> {
              if (response != null) {
                // Only a response with zero errors counts as success; otherwise the messages of
                // all errors are joined with ", " into the warning.
                if (response.getErrorCount() == 0) {
                  updateStateOfInstalledTools();
                  // Re-seeding the model makes the new path the original and clears modified, so a
                  // later reset keeps this path.
                  initializeModel();
                  sendValidationToView(true,
                      MessageFormat.format(Messages.getMessage("PreferencesViewScanEnginesStaticInstalledSuccessfully"),
                          getInstalledTool(Type.Sigma).getVersion()), Type.Sigma);
                  continueFlowIfOnboarding(Type.Sigma);
                } else {
                  logger.warn(new StringBuilder().append("Error occurred in response when updating Rapid Static config")
                      .append(response.getErrorList().stream().map(com.solnotix.controller.services.tool.Error::getMessage).collect(Collectors.joining(", "))).toString()
                  );
                  sendValidationToView(false, Messages.getMessage("PreferencesViewScanEnginesStaticInstallationUnsuccessful"), Type.Sigma);
                }
              } else {
                  logger.warn("response null during applying of Rapid Static custom configuration");
                  sendValidationToView(false, Messages.getMessage("PreferencesViewScanEnginesStaticInstallationUnsuccessful"), Type.Sigma);
                }
            });
    });
  }

  @Nullable
  private ListenableFuture<ModifyToolInstallationsResponse> modifyToolInstall(Type tool, String possibleToolInstallLocation) {
    Optional<ToolService> toolService = getServiceProvider().getService(ControllerClientService.class).getToolService();
    Builder modifyToolInstallationsRequestBuilder = ModifyToolInstallationsRequest.newBuilder();
    modifyToolInstallationsRequestBuilder.setAction(ModifyToolInstallationsRequest.Action.Add);
    LicensedToolsConfig licensedToolsConfig =
        LicensedToolsConfig.newBuilder()
            .setInstallPath(possibleToolInstallLocation)
            .setType(tool)
            .build();
    ModifyToolInstallationsRequest modifyToolInstallationsRequest =
        modifyToolInstallationsRequestBuilder
            .setToolConfig(licensedToolsConfig)
            .build();
    return toolService.map(service -> service.modifyToolInstallations(modifyToolInstallationsRequest)).orElse(null);
  }

   /**
    * Checks only that the path exists and is a regular file. A missing path gets one shared
    * message, while an existing directory gets a Blackduck message or, for any other type, the
    * Sigma message. A valid path returns an empty message.
    */
   protected BasicValidationInfo validateChosenPath(String possibleToolInstallPath, Type tool) {
    File f = new File(possibleToolInstallPath);

    if (!f.exists()) {
      return new BasicValidationInfo(false, Messages.getMessage("PreferencesViewScanEnginesProvidedPathDoesNotExists"));
    } else if (!f.isFile()) {
      return new BasicValidationInfo(false,
          Messages.getMessage(tool == Type.Blackduck ? "PreferencesViewScanEnginesBDInvalidFileProvidedPathDoesNotExists"
              : "PreferencesViewScanEnginesStaticInvalidFileProvidedPathDoesNotExists"));
    }

    return new BasicValidationInfo(true, "");
  }

  private void hidePopoversAndShowPLTab() {
    // Switches to the products tab and then closes the open product and notification popovers.
    getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
    getServiceProvider().getService(ProductsCoordinator.class).hideCurrentPopover();
    getServiceProvider().getService(NotificationsCoordinator.class).hideNotificationMessagePopover();
  }

  /**
   * When an onboarding product strategy is active, the tool is passed to it; otherwise the
   * products tab is shown. In every case the tool's setup-error notification is removed.
   */
  private void continueFlowIfOnboarding(Type tool) {
    ProductStrategyProvider productStrategyProvider = getServiceProvider().getService(ProductStrategyProvider.class);
    Optional<ProductStrategy> productStrategyInOnboardingFlow = productStrategyProvider.getProductStrategyInOnboardingFlow();

    productStrategyInOnboardingFlow.ifPresent(onboardingFlow ->
        onboardingFlow.continueOnboardingToolInstallFlow(tool));
    if ((productStrategyInOnboardingFlow.isEmpty()) || productStrategyInOnboardingFlow == null) {
      hidePopoversAndShowPLTab();
    }
    getServiceProvider().getService(NotificationsCoordinator.class).removeSetupErrorNotification(tool);
  }

  private void sendInstallInfoForToolToView(String installInfo, String installInfoMessageKey, Type toolType) {
     // installInfo, a version or a path, is the only format argument given to the looked-up
     // message.
     sendValidationToView(true, MessageFormat.format(Messages.getMessage(installInfoMessageKey),
         installInfo), toolType);
  }

  private void sendSigmaFilePathToView(String installedLocation) {
    getView().ifPresent(view -> Threading.runOnMainThreadAsync(unused -> {
      view.updateSigmaInput(installedLocation);
      return null;
    }));
  }

  /**
   * On the main thread this clears the Sigma status, then sends the model's chosen path and, if
   * the path is set, the version message again.
   */
  private void resetSigmaStatusMessages() {
    getView().ifPresent(view -> Threading.runOnMainThreadAsync(unused -> {
      view.resetSigmaStatus();
      getModel().ifPresent(this::initializeSigmaPathAndVersionInfo);
      return null;
    }));
  }
}
