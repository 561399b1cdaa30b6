/*
 * Presents the local view's scan configuration dropdown, keeping a ScanConfigDropdownModel and its
 * view in step with the scan configuration service and entitlement events. Scan configurations and
 * scan types are fetched together on a background thread. A usable result rebuilds a name-sorted
 * map in the model and picks a valid selection. The selection then goes to the model,
 * IssuesViewStateService and the registered callback, and the view is redrawn on the main thread.
 * The isEntitledToScan flag, changed only by entitlement events, decides both what the view shows
 * and what the button does.
 */
package com.solnotix.core.issues.presenters.localView;

import com.solnotix.core.issues.models.ScanConfigDropdownModel;
import com.solnotix.core.issues.views.DropdownOrButtonComponent;
import com.solnotix.core.models.Result;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.scan.configuration.ScanConfigType;
import com.solnotix.core.scan.configuration.ScanConfiguration;
import com.solnotix.core.scan.configuration.ScanConfigurationsDialogResult;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.product.EntitlementStateEventListener;
import com.solnotix.core.services.events.types.scanConfig.ScanConfigStateEvent;
import com.solnotix.core.services.events.types.scanConfig.ScanConfigStateEventFilter;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.adapters.EmptyRunnable;
import com.google.common.util.concurrent.Futures;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ScanConfigDropdownPresenter extends AbstractViewPresenter<DropdownOrButtonComponent<ScanConfigDropdownModel>, ScanConfigDropdownModel> {

    /**
     * Defaults to a no-op so onScanConfigSelected can run it before any caller has set an action.
     */
    private Runnable scanConfigChangedAction = new EmptyRunnable();
    /**
     * Starts false, so until an entitlement event says otherwise the view shows the
     * no-configurations text and the button opens the products tab.
     */
    private boolean isEntitledToScan = false;

    public ScanConfigDropdownPresenter(@NotNull ServiceProvider serviceProvider, @NotNull DropdownOrButtonComponent<ScanConfigDropdownModel> view, ScanConfigDropdownModel model) {
        super(serviceProvider, view, model);
        view.setButtonAction(this::onButtonClicked);
        view.setInlineItemAction(this::openScanConfigurationsDialog);
        view.setItemSelectedAction(this::onScanConfigSelected);
        view.setInlineItemActionText(Messages.getMessage("ScanConfigurationsDropdownEdit"));
        // Starts in dropdown mode; updateView switches to button behavior when there is nothing to
        // list or the user is not entitled.
        view.setButtonBehaviorEnabled(false);
        // Starts an asynchronous fetch; its result is drawn with the entitlement flag as it stands
        // when the view update runs.
        refreshScanTypesAndConfigs();

        getServiceProvider().getService(PluginEventService.class).addPluginEventListener(
                (EntitlementStateEventListener) event -> handleEntitlementEvent(event),
                EntitlementStateEventFilter.ALL_PRODUCTS);
    }

    public void setEnabled(boolean enabled) {
        getView().ifPresent(view -> view.setControlEnabled(enabled));
    }

    public void setScanConfigChangedAction(Runnable action) {
        this.scanConfigChangedAction = action;
    }

    /**
     * The AtomicReference only carries the value out of the lambda; the result is null when there
     * is no model.
     */
    public String getSelectedScanConfig() {
        final AtomicReference<String> selected = new AtomicReference<>();
        getModel().ifPresent(model -> selected.set(model.getSelectedScanConfig()));
        return selected.get();
    }

    public void updateView() {
        // View changes are made on the main thread because handleTypesAndConfigs calls this from
        // the background fetch.
        Fluent.beginOnMainThread()
                .thenAsync(unused -> {
                    getView().ifPresent(view -> getModel().ifPresent(model -> {
                        final var scanConfigMap = model.getScanConfigMap();

                        // Three cases: entitled with configurations shows the selection in a
                        // dropdown; entitled with none shows the edit text as a button that opens
                        // the dialog; not entitled shows the no-configurations text as a button
                        // that opens the products tab.
                        if (isEntitledToScan) {
                            if (scanConfigMap != null && !scanConfigMap.isEmpty()) {
                                view.setMainText(model.getSelectedScanConfig());
                                view.updateItems(scanConfigMap);
                                view.setButtonBehaviorEnabled(false);
                            } else {
                                view.setMainText(Messages.getMessage("ScanConfigurationsDropdownEdit"));
                                view.setButtonBehaviorEnabled(true);
                            }
                        } else {
                            view.setMainText(Messages.getMessage("ScanConfigurationsDropdownNoConfigurations"));
                            view.setButtonBehaviorEnabled(true);
                        }
                    }));
                    return Futures.immediateVoidFuture();
                });
    }

    public void handleEntitlementEvent(EntitlementStateEvent entitlementStateEvent) {
        // The flag is set before refreshing so the redraw after the fetch reflects the new
        // entitlement.
        setEntitlement(entitlementStateEvent.entitlement.isLocalViewEntitledToScan());
        refreshScanTypesAndConfigs();
    }

    private void setEntitlement(boolean isEntitled) {
        isEntitledToScan = isEntitled;
    }

    private void refreshScanTypesAndConfigs() {
        Fluent.beginOnBackgroundThread()
                .thenAsync(unused -> {
                    var scanConfigService = serviceProvider.getService(ScanConfigurationService.class);
                    // Both requests start together, and handleTypesAndConfigs runs once both have
                    // completed.
                    return MoreFutures.transform(scanConfigService.getScanConfigurationsAsync(),
                            scanConfigService.getScanTypesAsync(),
                            this::handleTypesAndConfigs);
                });
    }

    private boolean handleTypesAndConfigs(Result<List<ScanConfiguration>> scanConfigurationsResult,
                                          Result<List<ScanConfigType>> scanConfigTypesResult) {
        final List<ScanConfigType> scanConfigTypes = scanConfigTypesResult.value();
        final List<ScanConfiguration> scanConfigurations = scanConfigurationsResult.value();
        // On an error in either result, or when no scan types exist, the model keeps its previous
        // list and selection; the view is only redrawn and listeners are still told the list
        // changed.
        if (scanConfigurationsResult.hasError() || scanConfigTypesResult.hasError() || scanConfigTypes.isEmpty()) {
            updateView();
            getServiceProvider().getService(PluginEventService.class)
                    .notifyPluginEventListenersAsync(new ScanConfigStateEvent(), Set.of(ScanConfigStateEventFilter.LIST_CHANGED));
        } else {
            // Passing the current selection keeps it if it is still in the fresh list.
            getModel().ifPresent(m -> updateScanConfigurations(scanConfigurations, m.getSelectedScanConfig()));
        }
        return true;
    }

    private void openScanConfigurationsDialog() {
        getModel().ifPresent(model -> {
            final ScanConfigurationsDialogResult result = getServiceProvider()
                    .getService(DialogService.class)
                    .showScanConfigurationsDialog(model.getSelectedScanConfig());
            // A dialog closed without applied changes leaves the model and the selection
            // untouched.
            if (result.changesApplied()) {
                updateScanConfigurations(result.scanConfigurations(), result.selectedConfiguration());
            }
        });
    }

    private void onButtonClicked() {
        getModel().ifPresent(model -> {
            if (isEntitledToScan) {
                openScanConfigurationsDialog();
            } else {
                // Without entitlement the button leads to the products tab instead of the dialog.
                getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
            }
        });
    }

    private void updateScanConfigurations(List<ScanConfiguration> scanConfigurations, String selected) {
        final LinkedHashMap<String, String> scanConfigs = new LinkedHashMap<>(); // uses insertion order
        // Sorts the caller's list in place; the LinkedHashMap then keeps that alphabetical order
        // for the dropdown, and configurations sharing a name collapse into one entry.
        scanConfigurations.sort(Comparator.comparing(ScanConfiguration::getName));
        for (ScanConfiguration scanConfig : scanConfigurations) {
            scanConfigs.put(scanConfig.getName(), scanConfig.getName());
        }
        getModel().ifPresent(model -> model.setScanConfigs(scanConfigs));

        // Effectively final copy for the lambda below, since selected is reassigned.
        final String finalSelected = selected;
        // Falls back to the first name when the selection is blank or no longer listed:
        // configurations b and a with selected c give the map a, b, and a is selected. An empty
        // list turns a non-blank selection into the empty string; an empty list with a blank
        // selection passes it on unchanged.
        if (!scanConfigs.isEmpty() && (StringUtils.isBlank(selected) || scanConfigs.keySet().stream().noneMatch(s -> s.equals(finalSelected)))) {
            selected = scanConfigs.keySet().iterator().next();
        } else if (scanConfigs.isEmpty() && StringUtils.isNotBlank(selected)) {
            selected = "";
        }
        // Publishes the selection even when it is unchanged, which also runs the callback and
        // redraws the view.
        onScanConfigSelected(selected);
        getServiceProvider().getService(PluginEventService.class)
                .notifyPluginEventListenersAsync(new ScanConfigStateEvent(), Set.of(ScanConfigStateEventFilter.LIST_CHANGED));
    }

    private void onScanConfigSelected(String scanConfigId) {
        // The model is updated first so that updateView, called last, shows the new selection.
        getModel().ifPresent(model -> model.setSelectedScanConfig(scanConfigId));
        getServiceProvider().getService(IssuesViewStateService.class).setLocalViewSelectedScanConfig(scanConfigId);
        scanConfigChangedAction.run();
        updateView();
    }
}
