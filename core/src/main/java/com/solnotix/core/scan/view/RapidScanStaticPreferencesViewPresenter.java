/*
 * Backs the preferences screen where the user picks a local Sigma binary. A picked file is checked
 * on disk and sent to the controller's tool service as an added installation; only on success does
 * the model take the path and become modified. apply writes the chosen path into the user
 * configuration, refreshes installed-tool state, reloads the model and reports the version, then
 * continues onboarding or shows the products tab. Controller calls run on a background thread and
 * the caller waits on them with join, while every view update is posted asynchronously to the main
 * thread.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.LicensedToolsConfig.Type;
import com.solnotix.controller.StringValue;
import com.solnotix.controller.UserConfig;
import com.solnotix.controller.ValueSource;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.controller.services.tool.GetInstalledToolsRequest;
import com.solnotix.controller.services.tool.GetInstalledToolsResponse;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.controller.services.tool.ModifyToolInstallationsResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.ToolService;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.products.strategies.ProductStrategyProvider;
import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.models.view.RapidScanStaticLocalBinaryModel;
import com.solnotix.core.models.view.RapidScanStaticLocalBinaryView;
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

public class RapidScanStaticPreferencesViewPresenter extends
    AbstractViewPresenter<RapidScanStaticLocalBinaryView, RapidScanStaticLocalBinaryModel> {

  private static final CSLogger logger = Logger.getLogger(RapidScanStaticPreferencesViewPresenter.class);

  /**
   * View and model may be null; the base class exposes them as Optionals, so each step below
   * silently skips when either is absent.
   */
  public RapidScanStaticPreferencesViewPresenter(
      @NotNull ServiceProvider serviceProvider,
      @Nullable RapidScanStaticLocalBinaryView view,
      @Nullable RapidScanStaticLocalBinaryModel model) {
    super(serviceProvider, view, model);
  }

  @Override
  protected void initView(RapidScanStaticLocalBinaryModel model) {
    super.initView(model);
    // The file-chosen callback is registered before the model is loaded, so any file picked
    // afterwards goes through validation and installation.
    getView().ifPresent(v -> {
      v.setOnSigmaChosenFile(this::validateAndInstallSigma);
    });
    // Must run before the next line, which pushes the chosen path that this call has just set from
    // installed-tool state.
    initializeModel();
    getModel().ifPresent(this::initializeSigmaPathAndVersionInfo);
  }

  /**
   * The path is always sent, even when empty. The version line is shown only for a non-empty path,
   * and its version comes from ToolStateService rather than from the file itself.
   */
  private void initializeSigmaPathAndVersionInfo(RapidScanStaticLocalBinaryModel rapidScanStaticLocalBinaryModel) {
    sendSigmaFilePathToView(rapidScanStaticLocalBinaryModel.getChosenSigmaPath());
    if (StringUtils.isNotEmpty(rapidScanStaticLocalBinaryModel.getChosenSigmaPath())) {
      sendInstallInfoForToolToView(
          getInstalledTool(Type.Sigma).getVersion(),
          "PreferencesViewScanEnginesStaticCurrentlyConfigured",
          Type.Sigma);
    }
  }

  private void initializeModel() {
    var installedSigmaPath = getInstalledTool(Type.Sigma).getInstallPath();
    // The modified flag is cleared first. Both paths are replaced only when tool state reports a
    // non-empty install path, so an empty one leaves the model's earlier paths in place.
    getModel().ifPresent(m -> m.setModified(false));
    if (StringUtils.isNotEmpty(installedSigmaPath)) {
      getModel().ifPresent(m -> {
        m.setOriginalSigmaPath(installedSigmaPath);
        m.setChosenSigmaPath(installedSigmaPath);
      });
    }
  }

  /**
   * The spinner appears at once, but the configuration update finishes later through
   * ConfigurationService callbacks. Its outcome reaches the view via sendValidationToView in
   * updateSigmaConfig.
   */
  public void apply() {
    showSpinner(Type.Sigma);
    getModel().ifPresent(m -> updateSigmaConfig(m.getChosenSigmaPath()));
  }

  public boolean isModified() {
    // Reports false when there is no model.
    return getModel().map(RapidScanStaticLocalBinaryModel::isModified).orElse(false);
  }

  public void reset() {
    // Chosen path falls back to the original one loaded by initializeModel; the view is then
    // refreshed from the model on the main thread.
    getModel().ifPresent(m -> {
      m.setChosenSigmaPath(m.getOriginalSigmaPath());
      m.setModified(false);
    });
    resetSigmaStatusMessages();
  }

  /**
   * Runs when the view reports a chosen file.
   */
  private void validateAndInstallSigma(String location) {
    validateAndInstallTool(
        location,
        Type.Sigma,
        "PreferencesViewScanEnginesStaticInstallationUnsuccessful",
        () -> {
          // The version is found by matching the exact install path among the controller's
          // installed tools. If no tool matches, the message is formatted with an empty string.
          var version = findImportedSigmaVersion(location);
          sendInstallInfoForToolToView(
              version,
              "PreferencesViewScanEnginesStaticInstalledSuccessfully",
              Type.Sigma);
          // The model changes only after the controller accepted the installation, so a failed add
          // leaves the chosen path and modified flag untouched.
          getModel().ifPresent(m -> {
            m.setChosenSigmaPath(location);
            m.setModified(true);
            sendSigmaFilePathToView(m.getChosenSigmaPath());
          });
        });
  }

  private void showSpinner(Type tool) {
    runViewUpdateForToolOnMain(
        tool, v -> v.showSigmaLoadingSpinner(
            Messages.getMessage("PreferencesViewScanEnginesValidatingBinary")));
  }

  private void validateAndInstallTool(
      String location, Type tool, String unsuccessfulToolInstallMessage,
      Runnable updateModelAndViewForToolCallback) {
    // Validation runs synchronously on the calling thread. An invalid path never reaches the
    // controller, and only its error message is shown.
    var validation = validateChosenPath(location, tool);
    if (validation.getIsValid()) {
      showSpinner(tool);
      getModel().ifPresent(
          model -> modifyToolInstall(location, tool, unsuccessfulToolInstallMessage,
              updateModelAndViewForToolCallback));
    } else {
      showFileValidationErrorMessage(validation, tool);
    }
  }

  private void showFileValidationErrorMessage(BasicValidationInfo validation, Type tool) {
    runViewUpdateForToolOnMain(
        tool,
        v -> v.updateSigmaStatusMessage(validation.getIsValid(), validation.getMessage()));
  }

  private void sendValidationToView(Boolean valid, String validationMessage, Type tool) {
    runViewUpdateForToolOnMain(tool, v -> v.updateSigmaStatusMessage(valid, validationMessage));
  }

  private void runViewUpdateForToolOnMain(Type tool, Consumer<RapidScanStaticLocalBinaryView> sigmaUpdate) {
    getView().ifPresent(v -> Threading.runOnMainThreadAsync(r -> {
      // Only Sigma updates are applied; a callback for any other tool type is dropped without
      // effect.
      if (tool == Type.Sigma) {
        sigmaUpdate.accept(v);
      }
      // The main-thread task is a function, so it must return a value; null is returned because
      // the result is unused.
      return null;
    }));
  }

  private void modifyToolInstall(String location, Type tool, String unsuccessfulMessageKey,
      Runnable updateModelAndViewForToolCallback) {
    try {
      // The request is issued on a background thread and the consumer handles its response; join
      // blocks the caller until both finish. Failures surface as ExecutionException.
      Fluent.beginOnBackgroundThread().thenAsync(i -> modifyToolInstall(tool, location))
          .then((Consumer<ModifyToolInstallationsResponse>) r -> {
        if (r != null) {
          // Success means the response's error message is an empty string. Any text there is
          // logged and shown as the failure message for the given key.
          if (r.getError().getMessage().isEmpty()) {
            updateModelAndViewForToolCallback.run();
          } else {
            logger.warn("Error occurred in response when modify tool install of" +
                tool.name() + r.getError().getMessage());
            sendValidationToView(false, Messages.getMessage(unsuccessfulMessageKey), tool);
          }
        } else {
          logger.warn("Unable to get response during modify tool install of " + tool.name());
          sendValidationToView(false, Messages.getMessage(unsuccessfulMessageKey), tool);
        }
      }).join();
    } catch (ExecutionException e) {
      logger.warn("Exception while modifying tool install ", e);
      sendValidationToView(false, Messages.getMessage(unsuccessfulMessageKey), tool);
    }
  }

  /**
   * Reads cached state from ToolStateService rather than querying the controller, so it reflects
   * the last refresh.
   */
  private InstalledToolInfo getInstalledTool(Type tool) {
    return getServiceProvider().getService(ToolStateService.class).getToolInfo(tool);
  }

  private String findImportedSigmaVersion(String location) {
    // A holder is needed because the lambda below cannot reassign a local. It stays "" when no
    // tool service exists, the call fails or nothing matches.
    AtomicReference<String> version = new AtomicReference<>("");
    // Inactive tools are included, so a freshly added but not yet active install can still be
    // found.
    var filter = GetInstalledToolsRequest.InstalledToolsFilter.newBuilder()
        .setReturnActiveOnly(false).build();
    var request = GetInstalledToolsRequest.newBuilder()
        .setContextId(getServiceProvider().getService(AnalysisContextService.class).getContextId())
        .setFilter(filter).build();
    getServiceProvider().getService(ControllerClientService.class).getToolService()
        .ifPresent(ts -> {
          try {
            Fluent.beginOnBackgroundThread().thenAsync(
                i -> ts.getInstalledToolsAsync(request)).then((Consumer<GetInstalledToolsResponse>) response -> {
              if (response != null) {
                version.set(response.getInstalledToolsList().stream()
                    .filter(tool -> Objects.equals(tool.getFoundTool().getInstallPath(), location))
                    .findAny().map(tool -> tool.getFoundTool().getVersion()).orElse(""));
              }
            }).join();
          } catch (ExecutionException e) {
            logger.warn("Error occurred in response when determining install rapid static version");
          }
        });
    return version.get();
  }

  /**
   * Asks the observation service to refresh installed-tool state for the current analysis context,
   * so later getInstalledTool calls see the new install.
   */
  private ArrayList<InstalledToolInfo> updateStateOfInstalledTools() {
    return (getServiceProvider()
        .getService(AnalysisContextObservationService.class).updateStateOfInstalledTools(
            getServiceProvider().getService(AnalysisContextService.class).getContextId()));
  }

  private void updateSigmaConfig(String location) {
    ConfigurationService configurationService = getServiceProvider()
        .getService(ConfigurationService.class);

    // Read-modify-write of the user configuration: only the Sigma installation location is
    // replaced, and every other field is copied from the fetched config. A null config is treated
    // as the default instance.
    configurationService.getUserConfigurationAndHandleResponse(originalConfig -> {
      if (originalConfig == null) {
        originalConfig = UserConfig.getDefaultInstance();
      }

      // The value's source is marked as user-set.
      var installLocation = StringValue.newBuilder().setValue(location).setSource(
          ValueSource.newBuilder().setType(ValueSource.Type.code_sight_user).build()).build();
      var updatedUserConfig = originalConfig.toBuilder()
          .setSigmaConfig(
              originalConfig.getSigmaConfig().toBuilder()
                  .setInstallationLocation(installLocation))
          .build();

      var req = UpdateConfigurationRequest.newBuilder().setUserConfig(updatedUserConfig).build();
      configurationService.updateConfigurationAndHandleResponse(req, r -> {
        if (r != null) {
          if (r.getErrorCount() == 0) {
            // Order matters: state is refreshed before initializeModel so the original and chosen
            // paths become the new install path and modified resets to false. Only then is the
            // version read for the success message.
            updateStateOfInstalledTools();
            initializeModel();
            sendValidationToView(true, MessageFormat.format(
                Messages.getMessage("PreferencesViewScanEnginesStaticAppliedSuccessfully"),
                getInstalledTool(Type.Sigma).getVersion()), Type.Sigma);
            continueFlowIfOnboarding(Type.Sigma);
          } else {
            // All reported error messages are joined with ", " into one warning.
            logger.warn("Error occurred in response when updating Rapid Static config" +
                r.getErrorList().stream().map(com.solnotix.controller.services.tool.Error::getMessage)
                    .collect(Collectors.joining(", ")));
            sendValidationToView(false,
                Messages.getMessage("PreferencesViewScanEnginesStaticInstallationUnsuccessful"),
                Type.Sigma);
          }
        } else {
          logger.warn("response null during applying of Rapid Static custom configuration");
          sendValidationToView(false,
              Messages.getMessage("PreferencesViewScanEnginesStaticInstallationUnsuccessful"),
              Type.Sigma);
        }
      });
    });
  }

  /**
   * Builds an Add request carrying the path and tool type. Returns null when no tool service is
   * available, which the chained consumer treats as a missing response.
   */
  @Nullable
  private ListenableFuture<ModifyToolInstallationsResponse> modifyToolInstall(Type tool,
      String location) {
    Optional<ToolService> toolService = getServiceProvider().getService(ControllerClientService.class)
            .getToolService();
    ModifyToolInstallationsRequest.Builder modifyToolInstallationsRequestBuilder =
        ModifyToolInstallationsRequest.newBuilder();
    modifyToolInstallationsRequestBuilder.setAction(ModifyToolInstallationsRequest.Action.Add);
    LicensedToolsConfig licensedToolsConfig = LicensedToolsConfig.newBuilder().setInstallPath(location)
        .setType(tool).build();
    ModifyToolInstallationsRequest modifyToolInstallationsRequest = modifyToolInstallationsRequestBuilder
        .setToolConfig(licensedToolsConfig).build();
    return toolService.map(
        service -> service.modifyToolInstallations(modifyToolInstallationsRequest)).orElse(null);
  }

  /**
   * Validates chosen path by checking that it exists and is a file.
   *
   * @param chosenPath path to validate
   * @param tool       tool for which we perform the validation
   * @return response with information about results of validation
   */
  protected BasicValidationInfo validateChosenPath(String chosenPath, Type tool) {
    var fileToInstall = new File(chosenPath);
    // Existence is checked before file type, so a missing path always gets the does-not-exist
    // message.
    if (!fileToInstall.exists()) {
      return new BasicValidationInfo(false,
          Messages.getMessage("PreferencesViewScanEnginesProvidedPathDoesNotExists"));
    }

    // A directory or other non-file gets an invalid-file message whose key depends on the tool:
    // one key for Blackduck, another for all other types.
    if (!fileToInstall.isFile()) {
      return new BasicValidationInfo(false,
          Messages.getMessage(
              tool == Type.Blackduck? "PreferencesViewScanEnginesBDInvalidFileProvidedPathDoesNotExists":"PreferencesViewScanEnginesStaticInvalidFileProvidedPathDoesNotExists"));
    }

    // A valid result carries an empty message.
    return new BasicValidationInfo(true, "");
  }

  /**
   * Forces the products tab visible, then hides the product popover and the notification popover.
   */
  private void hidePopoversAndShowPLTab() {
    getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
    getServiceProvider().getService(ProductsCoordinator.class).hideCurrentPopover();
    getServiceProvider().getService(NotificationsCoordinator.class).hideNotificationMessagePopover();
  }

  /**
   * When a product strategy is in its onboarding flow, that flow continues with this tool;
   * otherwise the products tab is shown. Either way, the tool's setup-error notification is
   * removed afterwards.
   */
  private void continueFlowIfOnboarding(Type tool) {
    ProductStrategyProvider productStrategyProvider = getServiceProvider()
        .getService(ProductStrategyProvider.class);
    Optional<ProductStrategy> productStrategyInOnboardingFlow = productStrategyProvider
        .getProductStrategyInOnboardingFlow();
    productStrategyInOnboardingFlow.ifPresent( onboardingFlow -> onboardingFlow.continueOnboardingToolInstallFlow(tool));

    if(productStrategyInOnboardingFlow.isEmpty() || productStrategyInOnboardingFlow == null){
      hidePopoversAndShowPLTab();
    }
    getServiceProvider().getService(NotificationsCoordinator.class).removeSetupErrorNotification(tool);
  }

  /**
   * The install info fills the first placeholder of the message template, so an empty version
   * leaves that spot blank. It is always reported as a valid status.
   */
  private void sendInstallInfoForToolToView(String installInfo, String installInfoMessageKey, Type toolType) {
    sendValidationToView(
        true,
        MessageFormat.format(Messages.getMessage(installInfoMessageKey), installInfo), toolType);
  }

  /**
   * The input field is updated on the main thread, in a separate task from the status message.
   */
  private void sendSigmaFilePathToView(String installedLocation) {
    getView().ifPresent(v -> Threading.runOnMainThreadAsync(r -> {
      v.updateSigmaInput(installedLocation);
      return null;
    }));
  }

  private void resetSigmaStatusMessages() {
    // Clearing the status and re-sending the path and version run in the same main-thread task, so
    // the fresh status always lands after the reset.
    getView().ifPresent(v -> Threading.runOnMainThreadAsync(r -> {
      v.resetSigmaStatus();
      getModel().ifPresent(this::initializeSigmaPathAndVersionInfo);
      return null;
    }));
  }
}
