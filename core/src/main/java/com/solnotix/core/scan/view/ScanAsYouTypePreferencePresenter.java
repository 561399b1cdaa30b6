/*
 * Binds the scan-as-you-type checkbox to a model that tracks a current value and an initial value,
 * and saves the setting to PluginStateService. initView loads the stored flag into both values,
 * wires the view's toggle, link and enablement on the main thread, and listens to SIGMA tool
 * events to re-evaluate the checkbox. Toggles change only the model. apply writes the current
 * value to state and makes it the new initial value, reset copies the initial value back, and
 * isModified compares the two.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.view.ScanAsYouTypePreferenceModel;
import com.solnotix.core.models.view.ScanAsYouTypePreferenceView;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.toolstate.ToolStateEvent;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventListener;
import com.solnotix.core.services.impl.ToolStateService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScanAsYouTypePreferencePresenter extends AbstractViewPresenter<ScanAsYouTypePreferenceView, ScanAsYouTypePreferenceModel> {
    /**
     * Create a ViewPresenter for the given view and model
     *  @param serviceProvider A service provider to support other services which may be needed
     * @param view            The view to be used by the presenter.
     * @param model           The model to be used by the presenter.
     */
    public ScanAsYouTypePreferencePresenter(@NotNull ServiceProvider serviceProvider, @Nullable ScanAsYouTypePreferenceView view, @Nullable ScanAsYouTypePreferenceModel model) {
        super(serviceProvider, view, model);
    }

    /**
     * Update the view based on results in the given model
     */
    @Override
    public void initView(ScanAsYouTypePreferenceModel model) {
        super.initView(model);
        // Current and initial values start equal, so isModified is false right after init.
        final boolean scanAsYouType = getServiceProvider().getService(PluginStateService.class).isAnalyzeOnChange();
        model.setScanAsYouType(scanAsYouType);
        model.setScanAsYouTypeInitialValue(scanAsYouType);
        getView().ifPresent(view -> Threading.runOnMainThreadAsync(given0 -> {
            view.updateScanAsYouTypeCheckbox(model.isScanAsYouType());
            view.setScanAsYouTypeToggled(this::updateScanAsYouType);
            view.setRapidScanStaticLink(this::navigateToRapidScanStaticDocumentation);
            // The checkbox is enabled only when local Sigma tools are available.
            view.updateCheckboxEnablement(getServiceProvider().getService(ToolStateService.class).isLocalSigmaToolsAvailable());
            return null;
        }));
        // Listen to tool state events
        getServiceProvider().getService(PluginEventService.class).addPluginEventListener(
                (ToolStateEventListener) this::handleToolStateEvent,
                Sets.newHashSet(ToolStateEventFilter.SIGMA));
    }

    private void updateScanAsYouType(boolean scanAsYouType) {
        // A toggle updates only the model; nothing is stored until apply.
        getModel().ifPresent(model -> model.setScanAsYouType(scanAsYouType));
    }

    /**
     * Handles the Rapid Scan static documentation link
     */
    private void navigateToRapidScanStaticDocumentation() {
        getServiceProvider().getService(UrlService.class).getRapidScanStaticDocumentAction();
    }

    private void handleToolStateEvent(final ToolStateEvent toolStateEvent) {
        getView().ifPresent(view ->
                Threading.runOnMainThreadAsync(given0 -> {
                    view.updateCheckboxEnablement(getServiceProvider().getService(ToolStateService.class).isLocalSigmaToolsAvailable());
                    return null;
                }));
    }

    public void apply() {
        // With no model the stored value becomes false.
        boolean scanAsYouType = getModel().map(ScanAsYouTypePreferenceModel::isScanAsYouType).orElse(false);
        PluginStateService pluginStateService = getServiceProvider().getService(PluginStateService.class);
        pluginStateService.setAnalyzeOnChange(scanAsYouType);
        // Setting the initial value to the saved one makes isModified false until the next toggle.
        getModel().ifPresent( model -> {
            model.setScanAsYouType(scanAsYouType);
            model.setScanAsYouTypeInitialValue(scanAsYouType);
        });
        // Listeners are told the LSP state changed only after the flag has been stored.
        getServiceProvider().getService(PluginStateService.class).notifyListenersOfStateChange(PluginStateService.PluginStateTypeEnum.LSP_STATE_CHANGED);
    }

    public void reset() {
        getModel().ifPresent(model -> {
            // Only the model and the checkbox are reverted; the stored preference is left as is.
            model.setScanAsYouType(model.isScanAsYouTypeInitialValue());
            Threading.runOnMainThreadAsync(given0 -> {
                getView().ifPresent(view -> {
                    view.updateScanAsYouTypeCheckbox(model.isScanAsYouType());
                });
                return null;
            });
        });
    }

    public boolean isModified() {
        // XOR is true only when the two values differ. For example, current true with initial
        // false gives true, and true with true gives false; having no model counts as unmodified.
        return getModel().map((model -> model.isScanAsYouType() ^ model.isScanAsYouTypeInitialValue())).orElse(false);
    }
}
