/*
 * Presents open-source (SCA) issues in a scan view and keeps the manual scan controls and the
 * warning pane in step with whether Black Duck is ready to scan; the class is marked for removal.
 * initialize runs the base setup first. Then, on the main thread, it registers an entitlement
 * listener for SCA_FEATURE events and applies the cached entitlement once, so the controls are
 * correct both at start and after later changes. The warning pane offers no scope choice, so its
 * callback is an empty consumer.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.services.analysis.FilterItem;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.issues.SCAIssue;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.IssuesModel;
import com.solnotix.core.models.view.IssuesModelImpl;
import com.solnotix.core.models.view.IssuesScanView;
import com.solnotix.core.models.view.SCAIssuesView;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.product.EntitlementStateEventListener;
import com.solnotix.core.utils.adapters.EmptyConsumer;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated(forRemoval = true)
public class SCAIssuesViewPresenter extends AbstractIssuesScanViewPresenter<SCAIssue> {

    public SCAIssuesViewPresenter(@NotNull ServiceProvider serviceProvider, @Nullable IssuesScanView<SCAIssue> view) {
        super(serviceProvider, view, new IssuesModelImpl<>());
    }

    /**
     * Initialize the view
     */
    @Override
    protected void initialize() {
        super.initialize();
        Fluent.beginOnMainThread()
                .thenAsync(result -> {
                    // The cast yields null when no view is attached, which the null checks below
                    // account for.
                    final SCAIssuesView scaView = (SCAIssuesView) view;

                    // Setup handler for in case entitlement changes while view is showing
                    getServiceProvider().getService(PluginEventService.class).addPluginEventListener(
                            (EntitlementStateEventListener) event ->
                                    Threading.runOnMainThreadAsync(given0 -> {
                                        // All of this runs only with a view attached: readiness
                                        // hides the warning, otherwise the warning is rebuilt, and
                                        // the manual controls are enabled or disabled to match.
                                        getView().ifPresent(scanView -> {
                                            if (event.entitlement.isBlackDuckReadyToScan()) {
                                                // Update warning message if SCA is now entitled
                                                scanView.hideWarningMessage();
                                            } else {
                                                setWarningMessageComponent();
                                            }
                                            if (scaView != null) {
                                                scaView.enableManualScanControls(event.entitlement.isBlackDuckReadyToScan());
                                            }
                                        });
                                        return null;
                                    }),
                            EntitlementStateEventFilter.SCA_FEATURE);
                    // The cached entitlement sets the initial control state, since the listener
                    // only reacts to events that arrive later.
                    Entitlement entitlement = getServiceProvider().getService(EntitlementService.class).getCachedProductEntitlement();
                    if (scaView != null) {
                        scaView.enableManualScanControls(entitlement.isBlackDuckReadyToScan());
                    }
                    return Futures.immediateVoidFuture();
                });
    }

    @Override
    protected void initView(IssuesModel<SCAIssue> model) {
        super.initView(model);
    }

    /**
     * Sets the warning message pane to SCA not enabled message
     */
    @Override
    public void setWarningMessageComponent() {
        // The warning gets UnspecifiedFilterType and an empty consumer, so any scope action taken
        // from the warning does nothing.
        getView().ifPresent(IssuesScanView -> getServiceProvider()
                .getService(UiComponentFactory.class)
                .setIssuesViewWarningComponent(IssuesScanView, FilterItem.FilterType.UnspecifiedFilterType,
                        new EmptyConsumer<>()));
    }

    /**
     * Initialize the static logger for the class
     */
    @Override
    protected CSLogger initLogger() {
        return Logger.getLogger(SCAIssuesViewPresenter.class.getName());
    }

    @Override
    protected boolean isEntitledForView() {
        // Checks the SCA entitlement flag on the cached entitlement, which is separate from the
        // Black Duck readiness used for the controls.
        return getServiceProvider().getService(EntitlementService.class)
                .getCachedProductEntitlement().isSCAEntitled();
    }

    /**
     * Return the current tab
     */
    @Override
    protected SolnoTixIssuesTab getTab() {
        return SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS;
    }

    private SCAIssuesView getSCAIssuesView() {
        @Nullable final IssuesScanView<SCAIssue> scanView = getView().orElse(null);
        return (SCAIssuesView) scanView;
    }

}
