/*
 * Keeps a tool's details tile in step with its model: whether the version, the "not installed"
 * marker and the update/install link are shown, the link's text, and the version string. The
 * constructor subscribes to tool state events, brings the model up to the tool info currently held
 * by ToolStateService, and then pushes every view property once. Later changes from tool state
 * events or from the public entitlement, authentication and availability setters are handled in
 * the same order: build a candidate model, let updateViewIfNecessary push only the properties
 * whose derived value differs, then write the change into the held model. All view writes go
 * through Fluent.beginOnMainThread.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.models.tools.ToolDetailsModel;
import com.solnotix.core.models.view.ToolDetailsView;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.toolstate.ToolStateEvent;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventListener;
import com.solnotix.core.services.impl.ToolStateService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.ToolUtils;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class ToolDetailsPresenter extends AbstractViewPresenter<ToolDetailsView, ToolDetailsModel> {

    /**
     * Runs the actual update or install; either called directly by the link or handed to the
     * update popover to run from there.
     */
    private final Runnable updateOrInstallAction;

    public ToolDetailsPresenter(@NotNull ServiceProvider serviceProvider, @NotNull ToolDetailsView view, @NotNull ToolDetailsModel model, ToolStateEventFilter toolStateEventFilter, Runnable updateOrInstallAction) {
        super(serviceProvider, view, model);
        this.updateOrInstallAction = updateOrInstallAction;
        // The filter is wrapped in an EnumSet, so only events matching this one filter value reach
        // handleToolSetupEvent.
        getServiceProvider().getService(PluginEventService.class).addPluginEventListener((ToolStateEventListener) this::handleToolSetupEvent, EnumSet.of(toolStateEventFilter));
        view.setToolName(ToolUtils.getToolDisplayNameForTile(model.getTool(), false));

        InstalledToolInfo toolInfo = serviceProvider.getService(ToolStateService.class).getToolInfo(model.getTool());
        // Adopts the service's info only when it reports a non-empty version different from the
        // model's. This updates the held model before the full push below, so that push reflects
        // the newer info.
        if (!toolInfo.getVersion().equals(model.getVersion()) && !toolInfo.getVersion().isEmpty()) {
            handleToolSetupEvent(toolInfo);
        }

        // Sets every view property unconditionally, because updateViewIfNecessary only pushes
        // differences and the view starts with no state from this presenter.
        onVersionVisibilityChanged(shouldShowVersion(model));
        onNotInstalledVisibilityChanged(shouldShowNotInstalled(model));
        onUpdateOrInstallVisibilityChanged(shouldShowUpdateOrInstall(model));
        onLinkTextChanged(getLinkText(model), this::onUpdateOrInstallActionTriggered);
        onVersionChanged(model.getVersion());
    }

    private void onUpdateOrInstallActionTriggered() {
        getModel().ifPresent(
            m -> {
                // With a suggested version the user first sees a popover for that version, and the
                // popover is given the action to run; without one, as for a tool that is not
                // installed, the action runs straight away.
                if (m.hasSuggestedVersion()) {
                    getServiceProvider().getService(ProductsCoordinator.class)
                                        .showUpdatePopover(m.getTool(), m.getToolInfo().getSuggestedVersion(), updateOrInstallAction);

                } else {
                    updateOrInstallAction.run();
                }
            }
        );
    }

    private void handleToolSetupEvent(ToolStateEvent toolStateEvent) {
        getModel().ifPresent(
            model -> {
                // Takes this tool's info out of the event and keeps the model's entitlement,
                // authentication and availability flags, so only the tool info differs between the
                // two models compared.
                InstalledToolInfo newState = toolStateEvent.getToolInfo(model.getTool());
                ToolDetailsModel newModel = new ToolDetailsModel(newState, model.isProductEntitled(), model.isProductAuthenticated(), model.isAvailable());
                updateViewIfNecessary(model, newModel);
                // Must come after updateViewIfNecessary, which reads the old values from the
                // model; writing first would make both sides equal and nothing would be redrawn.
                model.setToolInfo(newState);
            }
        );
    }
    
    private void handleToolSetupEvent(InstalledToolInfo newState) {
        getModel().ifPresent(
        	model -> {
                ToolDetailsModel newModel = new ToolDetailsModel(newState, model.isProductEntitled(), model.isProductAuthenticated(), model.isAvailable());
                updateViewIfNecessary(model, newModel);
                model.setToolInfo(newState);
	    	}
	    );
    }

    /**
     * Compares each derived value of the old and new models and sends only the ones that changed.
     * The link is rebuilt only when the suggested-version flag flips, since that is the only input
     * to getLinkText.
     */
    private void updateViewIfNecessary(ToolDetailsModel model, ToolDetailsModel newModel) {
        if (shouldShowVersion(model) != shouldShowVersion(newModel)) {
            onVersionVisibilityChanged(shouldShowVersion(newModel));
        }

        if (shouldShowNotInstalled(model) != shouldShowNotInstalled(newModel)) {
            onNotInstalledVisibilityChanged(shouldShowNotInstalled(newModel));
        }

        if (shouldShowUpdateOrInstall(model) != shouldShowUpdateOrInstall(newModel)) {
            onUpdateOrInstallVisibilityChanged(shouldShowUpdateOrInstall(newModel));
        }

        if (model.hasSuggestedVersion() != newModel.hasSuggestedVersion()) {
            onLinkTextChanged(getLinkText(newModel), this::onUpdateOrInstallActionTriggered);
        }

        if (!model.getVersion().equals(newModel.getVersion())) {
            onVersionChanged(newModel.getVersion());
        }
    }

    private String getLinkText(ToolDetailsModel model) {
        // A model with a suggested version gets the "ProductTileUpdateEngine" message, any other
        // gets "ProductTileInstallEngine".
        return model.hasSuggestedVersion() ? Messages.getMessage("ProductTileUpdateEngine") : Messages.getMessage("ProductTileInstallEngine");
    }

    /**
     * Needs entitled, available and authenticated, plus either a suggested version or no installed
     * tool. Example: all three flags true, tool installed, no suggested version gives false, so
     * the link, icon and bold text are hidden.
     */
    private boolean shouldShowUpdateOrInstall(ToolDetailsModel model) {
        if (model.isProductEntitled() &&
            model.isAvailable() &&
            model.isProductAuthenticated() &&
            (model.hasSuggestedVersion() || !model.isToolInstalled())) {
            return true;
        }

        return false;
    }
    
    /**
     * Applies only to an entitled, available, unauthenticated product whose tool is missing;
     * because it needs authentication false, it is never true together with
     * shouldShowUpdateOrInstall.
     */
    private boolean shouldShowNotInstalled(ToolDetailsModel model) {
        if (model.isProductEntitled() &&
        	model.isAvailable() &&
        	!model.isProductAuthenticated() &&
            !model.isToolInstalled()) {
        	return true;
        }

        return false;
    }

    private boolean shouldShowVersion(ToolDetailsModel model) {
        // Evaluates as (not entitled and available) or not installed. Example: entitled,
        // unavailable, installed gives false || false, so the version is shown.
        if (!model.isProductEntitled() && model.isAvailable() || !model.isToolInstalled()) {
            return false;
        }

        return true;
    }

    private void onUpdateOrInstallVisibilityChanged(boolean shouldShowUpdateOrInstall) {
        // Icon, link and bold text are switched together from one flag.
        getView().ifPresent(v -> Fluent.beginOnMainThread().then(() -> {
                v.setIconVisibility(shouldShowUpdateOrInstall);
                v.setLinkVisibility(shouldShowUpdateOrInstall);
                v.setTextBoldness(shouldShowUpdateOrInstall);
            })
        );
    }

    private void onNotInstalledVisibilityChanged(boolean shouldShowNotInstalled) {
        getView().ifPresent(v -> Fluent.beginOnMainThread().then(() -> {
                v.setNotInstalledVisibility(shouldShowNotInstalled);
            })
        );
    }

    private void onVersionVisibilityChanged(boolean shouldShowVersion) {
        getView().ifPresent(v -> Fluent.beginOnMainThread().then(() -> {
                v.setVersionVisibility(shouldShowVersion);
            })
        );
    }

    public void onEntitlementChanged(boolean entitled) {
        getModel().ifPresent(model -> {
            // Tests the new entitlement against the model's current tool info, then stores only
            // the flag.
            updateViewIfNecessary(model, new ToolDetailsModel(model.getToolInfo(), entitled, model.isProductAuthenticated(), model.isAvailable()));
            model.setProductEntitled(entitled);
        });
    }

    
    
    public void onAuthenticationChanged(boolean authenticated) {
        getModel().ifPresent(model -> {
        	// Compares against the tool info ToolStateService reports now, not the model's copy;
        	// only the authentication flag is stored back into the model.
        	InstalledToolInfo currentToolInfo = getServiceProvider().getService(ToolStateService.class).getToolInfo(model.getTool());
            updateViewIfNecessary(model, new ToolDetailsModel(currentToolInfo, model.isProductEntitled(), authenticated, model.isAvailable()));
            model.setProductAuthenticated(authenticated);
        });
    }


    private void onVersionChanged(String version) {
        getView().ifPresent(v -> Fluent.beginOnMainThread().then(() -> {
                // Prefixes the raw version with "v", so "2.4" is shown as "v2.4".
                v.setVersion("v" + version);
            })
        );
    }

    private void onLinkTextChanged(String installLinkText, Runnable updateOrInstallAction) {
        getView().ifPresent(v -> Fluent.beginOnMainThread().then(() -> {
                // The link's text and its click action are set in one call.
                v.setLink(installLinkText, updateOrInstallAction);
            })
        );
    }

    public void onAvailabilityChanged(boolean available) {
        getModel().ifPresent(model -> {
            // Same order as the other setters: compare and redraw first, then store the flag.
            updateViewIfNecessary(model, new ToolDetailsModel(model.getToolInfo(), model.isProductEntitled(), model.isProductAuthenticated(), available));
            model.setAvailable(available);
        });
    }
}
