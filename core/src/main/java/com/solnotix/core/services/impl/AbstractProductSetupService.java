/*
 * Drives the setup of a product made of a first tool and an optional second tool; secondTool may
 * be null. startSetup decides whether anything is needed and starts installing whichever tool is
 * not yet installed and connected. Results arrive later through handleToolSetupEvent, which moves
 * on from the first tool to the second, or ends the flow and picks between the welcome message and
 * closing the popover. The shared state is the pair currentStep/currentTool, always written
 * together by setCurrentStep: INSTALL marks the onboarding flow, UPDATE_OR_INSTALL a single update
 * or install, and NOT_STARTED idle. Subclasses supply allowSetup, needsAuthentication, customSetup
 * and the update entry points.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.ProductSetupService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ToolSetupEventListener;
import com.solnotix.core.services.ToolSetupEventService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractProductSetupService extends ProviderBase implements ProductSetupService, ToolSetupEventListener {

    private static final CSLogger logger = Logger.getLogger(AbstractProductSetupService.class.getName());
    /**
     * Together with currentTool, this decides which tool's events are acted on; both go back to
     * NOT_STARTED/Unknown when a flow ends.
     */
    protected final AtomicReference<SetupStep> currentStep = new AtomicReference<>(SetupStep.NOT_STARTED);
    protected final AtomicReference<LicensedToolsConfig.Type> currentTool = new AtomicReference<>(LicensedToolsConfig.Type.Unknown);
    private final ProductTileEnum product;
    private final LicensedToolsConfig.Type firstTool;
    private final LicensedToolsConfig.Type secondTool;
    /**
     * Set in startSetup when the standard edition license is Expired and never set back to false;
     * when setup finishes for a user with fewer than two entitled products, it makes the flow
     * close the popover instead of showing the welcome message.
     */
    private Boolean updatedExpiredLicense = false;

    public enum SetupStep {
        NOT_STARTED, AUTHENTICATE, INSTALL, UPDATE_OR_INSTALL
    }

    public AbstractProductSetupService(@NotNull ServiceProvider serviceProvider, ProductTileEnum product, LicensedToolsConfig.Type firstTool, LicensedToolsConfig.Type secondTool) {
        super(serviceProvider);
        this.product = product;
        this.firstTool = firstTool;
        this.secondTool = secondTool;
        // The service registers itself at construction, so setup events for its tools reach
        // handleToolSetupEvent.
        serviceProvider.getService(ToolSetupEventService.class).addListener(this);
    }

    @Override
    public void startSetup() {
        getProductsTabCoordinator().showBeginningInstallation(product);
        Entitlement entitlement = this.getServiceProvider().getService(EntitlementService.class).getCachedProductEntitlement();

        // If both tools are installed AND connected then return.
        if ((bothToolsAreInstalled() && bothToolsAreConnected()) || !allowSetup()) {
            // The beginning-installation popover was shown just above; with no entitlement at all
            // it is replaced by the welcome message, otherwise it is only closed.
            if (!(entitlement.isBlackDuckEntitled() || entitlement.isStandardEditionEntitled() || entitlement.isCoverityEntitled())) {
                getProductsTabCoordinator().showWelcomeMessage();
            } else {
                getProductsTabCoordinator().hideCurrentPopover();
            }
            return;
        }

        // At least one of the tools is not installed OR is not connected.
        // Remember whether an expired license is being renewed.
        if (entitlement.getStandardEditionLicense().getLicenseState() == CheckLicenseResponse.LicenseState.Expired) {
            updatedExpiredLicense = true;
        }

        // A tool that is installed but not connected counts as not set up. For example, if the
        // first tool is installed but its server is not connected, setupTool(firstTool) runs and
        // calls installToolAsync for it again.
        if (isToolInstalled(this.firstTool) && isToolConnected(this.firstTool)) {
            setupTool(this.secondTool); // First tool is connected, move on to second
        } else {
            setupTool(this.firstTool); // First tool is not connected
        }
    }

    protected abstract boolean allowSetup();

    @Override
    public abstract void updateOrInstallMainTool();

    @Override
    public abstract void updateOrInstallSecondaryTool();

    @Override
    public void handleToolSetupEvent(NotificationMessage message) {
        if (!isMessageRelatedToThisProduct(message)) {
            //we're not installing on this product
            return;
        }
        // Events are acted on only while this service is in INSTALL or UPDATE_OR_INSTALL for the
        // message's tool. Success is tested before download progress, and download progress before
        // error, so a message that matches more than one takes the first branch.
        if (isInstallingTool(message.getToolType())) {
            if (message.isSuccessState()) {
                handleSuccessMessage(message);
            } else if (message.isDownloadRelatedSetupMessage()) {
                getProductsTabCoordinator().updateDownloadPopOver(message);
            } else if (message.isErrorState()) {
                handleErrorSetupMessage(message);
            }
        }
    }

    @Override
    public void continueOnboardingToolInstallFlow(LicensedToolsConfig.Type tool) {
        boolean onboardingTool = isOnboardingTool(tool);
        // True only when the step is INSTALL and the tool is the current one; for an
        // UPDATE_OR_INSTALL the popover is simply hidden.
        if (onboardingTool) {
            if ((tool == firstTool)) {
                // After the first tool, the flow continues to the second only if there is one and
                // it is not installed yet; otherwise onboarding ends.
                if (secondTool != null && !getServiceProvider().getService(ToolStateService.class).isToolInstalled(secondTool)) {
                    continueInstallingSecondTool();
                } else {
                    showWelcomeMessageOrProductsTab();
                }
            } else if (tool == secondTool) {
                getServiceProvider().getService(NotificationsCoordinator.class).hideNotificationMessagePopover();
                showWelcomeMessageOrProductsTab();
            }
        } else {
            // Not onboarding: the tool is being updated from the Products panel.
            getServiceProvider().getService(NotificationsCoordinator.class).hideNotificationMessagePopover();
        }
    }


    private boolean isInstallingTool(LicensedToolsConfig.Type toolType) {
        if (currentTool.get() == toolType && (currentStep.get() == SetupStep.INSTALL || currentStep.get() == SetupStep.UPDATE_OR_INSTALL)) {
            return true;
        }
        return false;
    }

    private boolean isOnboardingTool(LicensedToolsConfig.Type toolType) {
        if (currentTool.get() == toolType && currentStep.get() == SetupStep.INSTALL) {
            return true;
        }
        return false;
    }

    protected abstract boolean needsAuthentication(LicensedToolsConfig.Type tool);

    private boolean bothToolsAreConnected() {

        // A null secondTool means a one-tool product, so only the first tool has to be connected.
        if ((isToolConnected(firstTool) && secondTool == null) ||
                (isToolConnected(firstTool) && isToolConnected(secondTool))) {
            return true;
        }
        return false;

    }

    private boolean bothToolsAreInstalled() {

        if ((isToolInstalled(firstTool) && secondTool == null) ||
                (isToolInstalled(firstTool) && isToolInstalled(secondTool))) {
            return true;
        }
        return false;

    }

    private boolean isToolConnected(LicensedToolsConfig.Type tool) {
        // Tools that need no authentication count as connected.
        if (needsAuthentication(tool)) {
            // Starts false, so if the lookup throws, the warning is logged and the tool counts as
            // not connected.
            AtomicBoolean connectedServerFoundForType = new AtomicBoolean();
            try {
                // The flag is read right after this call returns, so the result depends on the
                // lookup having finished by then.
                Threading.runOnBackgroundThread(unused -> {
                    connectedServerFoundForType.set(getAuthenticationService().getConnectedServerFoundForType(tool));
                    return null;
                });
            } catch (ExecutionException e) {
                logger.warn("An exception occurred while checking if " + tool.name() + " is connected.", e);
            }
            return connectedServerFoundForType.get();
        } else {
            return true;
        }

    }

    @Override
    public boolean isProductInstallingInOnboardingFlow() {
        if (currentStep.get() == SetupStep.INSTALL) {
            return true;
        }
        return false;
    }

    private void handleSuccessMessage(NotificationMessage message) {
        // Order matters. An UPDATE_OR_INSTALL ends on the first matching success. Otherwise an
        // onboarding success either ends setup or chains on. Example: two tools, second not
        // installed, INSTALL on the first tool, and a first-tool success arrives: the first two
        // tests fail and setupTool(secondTool) starts; a later second-tool success passes
        // isSetupOver.
        if (isInstallOrUpdateOver(message)) {
            setCurrentStep(SetupStep.NOT_STARTED, LicensedToolsConfig.Type.Unknown);
            getProductsTabCoordinator().hideCurrentPopover();
        } else if (isSetupOver(message)) {
            setCurrentStep(SetupStep.NOT_STARTED, LicensedToolsConfig.Type.Unknown);
            Entitlement entitlement = this.getServiceProvider().getService(EntitlementService.class).getCachedProductEntitlement();
            // With at least two entitled products, just close the popover.
            if ((entitlement.isBlackDuckEntitled() && (entitlement.isStandardEditionEntitled() || entitlement.isCoverityEntitled())) ||
                    (entitlement.isStandardEditionEntitled() && entitlement.isCoverityEntitled())) {
                getProductsTabCoordinator().hideCurrentPopover();
            } else {
                if (updatedExpiredLicense) {
                    getProductsTabCoordinator().hideCurrentPopover();
                } else {
                    showWelcomeMessageOrProductsTab();
                }
            }
        } else if (isMessageRelatedToTool(message, firstTool)) {
            // First tool was setup, move on to second
            setupTool(secondTool);
        }
    }

    private void showWelcomeMessageOrProductsTab() {
        // A count of zero also takes the welcome-message path.
        int entitlementCount = this.getServiceProvider().getService(EntitlementService.class).getCachedProductEntitlement().getNumberOfEntitledProducts();

        // Only show the welcome message if user has a single product
        if (entitlementCount <= 1) {
            getProductsTabCoordinator().showWelcomeMessage();
        } else {
            getProductsTabCoordinator().hideCurrentPopover();
        }
    }

    private void handleErrorSetupMessage(NotificationMessage errorMessage) {
        if (isMessageRelatedToTool(errorMessage, currentTool.get())) {
            // An authentication error restarts setupTool on the same tool, which issues another
            // install request; other errors are only shown.
            if (errorMessage.isAuthenticationError()) {
                setupTool(this.currentTool.get());
            } else {
                getProductsTabCoordinator().showSetupErrorMessage(errorMessage);
            }
        }
    }

    private boolean isSetupOver(NotificationMessage message) {
        // Setup is over on a first-tool message when there is no second tool or the second is
        // already installed, and on any second-tool message.
        if ((isMessageRelatedToTool(message, firstTool) && secondTool == null) ||
                (isMessageRelatedToTool(message, firstTool) && getToolStateService().isToolInstalled(secondTool)) ||
                isMessageRelatedToTool(message, secondTool)) {
            return true;
        } else {
            return false;
        }

    }

    private ToolStateService getToolStateService() {
        return getServiceProvider().getService(ToolStateService.class);
    }

    private boolean isInstallOrUpdateOver(NotificationMessage message) {
        if (currentStep.get() == SetupStep.UPDATE_OR_INSTALL) {
            if (isMessageRelatedToTool(message, currentTool.get())) {
                return true;
            }
        }
        return false;
    }

    private boolean isMessageRelatedToThisProduct(NotificationMessage message) {
        if (isMessageRelatedToTool(message, firstTool) || isMessageRelatedToTool(message, secondTool)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isMessageRelatedToTool(NotificationMessage message, LicensedToolsConfig.Type tool) {
        if (message.getToolType() == tool) {
            return true;
        }
        return false;
    }


    /**
     * Uses UPDATE_OR_INSTALL instead of INSTALL, so a success ends the flow at once rather than
     * chaining to the second tool. Installed tools go through updateToolAsync without customSetup.
     */
    protected void updateOrInstallTool(LicensedToolsConfig.Type tool) {
        setCurrentStep(SetupStep.UPDATE_OR_INSTALL, tool);
        getProductsTabCoordinator().showBeginningInstallation(product);
        if (isToolInstalled(tool)) {
            getAuthenticationService().updateToolAsync(tool);
        } else {
            customSetup(tool);
            getAuthenticationService().installToolAsync(tool);
        }
    }

    protected abstract void customSetup(LicensedToolsConfig.Type tool);

    private boolean isToolInstalled(LicensedToolsConfig.Type tool) {
        return getToolStateService().isToolInstalled(tool);
    }

    protected ProductsCoordinator getProductsTabCoordinator() {
        return getServiceProvider().getService(ProductsCoordinator.class);
    }

    protected AuthenticationService getAuthenticationService() {
        return getServiceProvider().getService(AuthenticationService.class);
    }

    /**
     * customSetup runs before the install request is issued, so the subclass hook always sees the
     * new step and tool already set.
     */
    private void setupTool(LicensedToolsConfig.Type tool) {
        setCurrentStep(SetupStep.INSTALL, tool);
        getProductsTabCoordinator().showBeginningInstallation(product);
        customSetup(tool);
        getAuthenticationService().installToolAsync(tool);
    }

    /**
     * Public, so callers outside the setup flow can move the state; step and tool are set as two
     * separate atomic writes.
     */
    public void setCurrentStep(SetupStep step, LicensedToolsConfig.Type tool) {
        this.currentStep.set(step);
        this.currentTool.set(tool);
    }

    @Override
    public void continueInstallingSecondTool() {
        setupTool(this.secondTool);
    }

}
