/*
 * Checks the scan-as-you-type preference presenter, built on a recording view over a started core.
 * On construction it shows an unchecked box that is enabled exactly when the tool state service
 * reports local tools. Firing the view's toggle callback marks the page modified. Apply then
 * stores analyze-on-change in the plugin state and raises exactly one LSP_STATE_CHANGED event.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.models.view.ScanAsYouTypePreferenceModel;
import com.solnotix.core.models.view.ScanAsYouTypePreferenceView;
import com.solnotix.core.scan.view.ScanAsYouTypePreferencePresenter;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.impl.ToolStateService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The scan-as-you-type preference turns automatic Sigma analysis on and tells the IDE's language server.
 */
@SuppressWarnings("unchecked")
class ScanAsYouTypeJobTest {

    @Test
    void applyStoresTheToggleAndRaisesLspStateChanged() throws Exception {
        try (StartedCore core = StartedCore.start(services -> { })) {
            PluginStateService state = core.get(PluginStateService.class);
            // Copy-on-write because the plugin state listener may add events from a thread other
            // than the test's.
            List<PluginStateService.PluginStateTypeEnum> changes = new CopyOnWriteArrayList<>();
            state.addPluginStateChangedListener(changes::add);
            Recorder<ScanAsYouTypePreferenceView> view = Recorder.of(ScanAsYouTypePreferenceView.class);
            ScanAsYouTypePreferencePresenter presenter = new ScanAsYouTypePreferencePresenter(core.services, view.proxy, new ScanAsYouTypePreferenceModel());
            // The presenter pushes its initial state into the view while it is being built;
            // awaitCall blocks until that call is recorded and answers its arguments.
            assertEquals(false, view.awaitCall("updateScanAsYouTypeCheckbox")[0]);
            assertEquals(core.get(ToolStateService.class).isLocalSigmaToolsAvailable(), view.awaitCall("updateCheckboxEnablement")[0]);

            ((Consumer<Boolean>) view.awaitCall("setScanAsYouTypeToggled")[0]).accept(true);
            // Toggling only changes the page's pending value, so the plugin state keeps false
            // until apply stores it, after which nothing is pending.
            assertTrue(presenter.isModified());
            assertFalse(state.isAnalyzeOnChange());
            presenter.apply();
            assertTrue(state.isAnalyzeOnChange());
            assertFalse(presenter.isModified());
            // The event arrives asynchronously, so wait for it before comparing the whole list,
            // which also proves no other state change was raised.
            Recorder.until(() -> !changes.isEmpty());
            assertEquals(List.of(PluginStateService.PluginStateTypeEnum.LSP_STATE_CHANGED), changes);
        }
    }
}
