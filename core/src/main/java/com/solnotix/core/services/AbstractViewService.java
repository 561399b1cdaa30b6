/*
 * Base ViewService that restores the last selected tool-window tab once startup finishes. The
 * constructor subscribes initialize to StartupService. When startup is raised, initialize
 * reselects the persisted tab if one exists and then tells IssueTabService to begin persisting tab
 * selections.
 */
package com.solnotix.core.services;

import com.solnotix.core.models.tabs.SolnoTixTab;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.startup.StartupService;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractViewService extends ProviderBase implements ViewService {
    protected AbstractViewService(@NotNull final ServiceProvider serviceProvider) {
        super(serviceProvider);
        final StartupService startupService = serviceProvider.getService(StartupService.class);
        startupService.subscribeStartupListener(this::initialize);
    }

    private void initialize() {
        final PluginStateService pluginStateService = getServiceProvider().getService(PluginStateService.class);
        // The selection goes through whatever ViewService the provider returns, not necessarily
        // this instance.
        final ViewService viewService = getServiceProvider().getService(ViewService.class);

        final SolnoTixTab lastSelectedTab = pluginStateService.getSelectedSolnoTixToolWindowTab();
        // A null tab means none was stored, so the selection is left unchanged.
        if (lastSelectedTab != null) {
            viewService.selectSolnoTixToolWindowTab(lastSelectedTab);
        }
        
        // Persisting begins only after the restore step has run.
        getServiceProvider().getService(IssueTabService.class).beginPersistingSelectedTab();
    }
}
