/*
 * Exercises ProxyPreferencesViewPresenter against the core's stored configuration. One test enters
 * proxy values through a recording view, applies them, and then checks both the stored controller
 * config and a freshly opened page. The other test stores a config with HTTP off and HTTPS on,
 * then checks the loaded model and the status text. ENTERED answers the view's getters by method
 * name, so any getter it does not list returns null. awaitLoaded waits for the second setModel
 * call and treats it as the model loaded from the controller.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.BoolValue;
import com.solnotix.controller.HttpProxyConfig;
import com.solnotix.controller.ProxyConfig;
import com.solnotix.controller.StringValue;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.models.view.ProxyModel;
import com.solnotix.core.models.view.ProxyView;
import com.solnotix.core.scan.view.ProxyPreferencesViewPresenter;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.config.ProxyConfigUtils;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The proxy page saves the proxy in the controller and a reopened page loads it back.
 */
class ProxyPageJobTest {

    /**
     * Keys are ProxyView getter names. Ports are strings, as the view supplies them, while the
     * stored config is read back with 3128 as a number.
     */
    private static final Map<String, Object> ENTERED = Map.of("isHttpProxyEnabled", true, "getHttpHostName", "proxy.example.invalid",
        "getHttpPortNumber", "3128", "isHttpsProxyEnabled", true, "getHttpsHostName", "proxy.example.invalid", "getHttpsPortNumber", "3128",
        "getBypassHosts", "localhost");

    @Test
    void pageSavesTheProxyAndAReopenedPageLoadsIt() throws Exception {
        try (StartedCore core = StartedCore.start(services -> { })) {
            // A copy-on-write list, so the listener can add from another thread while the test
            // polls it.
            List<PluginStateService.PluginStateTypeEnum> changes = new CopyOnWriteArrayList<>();
            core.get(PluginStateService.class).addPluginStateChangedListener(changes::add);
            Recorder<ProxyView> page = Recorder.of(ProxyView.class);
            ProxyPreferencesViewPresenter presenter = new ProxyPreferencesViewPresenter(core.services,
                Recorder.answering(ProxyView.class, page, (method, args) -> ENTERED.get(method.getName())), new ProxyModel());
            // Waiting first means apply works on a page that has finished its initial load.
            awaitLoaded(page);

            // apply returns true here; isConfigUpdated then reads false because the page now
            // matches what was saved.
            assertTrue(presenter.apply());
            assertArrayEquals(new Object[] {true, Messages.getMessage("PreferencesViewProxySettingsSuccessMessage")}, page.awaitCall("showStatusMessage"));
            assertFalse(presenter.isConfigUpdated());
            Recorder.until(() -> !changes.isEmpty());
            // Equality with a one-element list means apply raised exactly one plugin state change,
            // the proxy one.
            assertEquals(List.of(PluginStateService.PluginStateTypeEnum.CONTROLLER_PROXY_STATE_CHANGED), changes);
            ProxyConfig saved = ServerFixtures.configuration(core).getUserConfig().getProxyConfig();
            assertEquals("proxy.example.invalid", saved.getHttpsProxyConfig().getHostName().getValue());
            assertEquals(3128, saved.getHttpProxyConfig().getPort().getValue());
            // Entering explicit proxies leaves the system-proxy flag false in the stored config.
            assertFalse(saved.getUseSystemProxy().getValue());

            Recorder<ProxyView> reopened = Recorder.of(ProxyView.class);
            // The reopened page has no answering view, so its getters return null and the check
            // only covers what it loads.
            new ProxyPreferencesViewPresenter(core.services, reopened.proxy, new ProxyModel());
            ProxyModel loaded = awaitLoaded(reopened);
            assertEquals("proxy.example.invalid", loaded.getHttpHostName());
            assertEquals("3128", loaded.getHttpsPortNumber());
            assertEquals("localhost", loaded.getBypassList());
            assertFalse(loaded.isSystemProxy());
        }
    }

    @Test
    void aProxyStoredAsTurnedOffShowsAsOff() throws Exception {
        try (StartedCore core = StartedCore.start(services -> { })) {
            GetConfigurationResponse saved = ServerFixtures.configuration(core);
            // Different host names let the status text show that the disabled HTTP entry reads as
            // no proxy even though it still holds a host.
            HttpProxyConfig off = HttpProxyConfig.newBuilder().setEnabled(BoolValue.newBuilder().setValue(false).build()).setHostName(StringValue.newBuilder().setValue("old.example.invalid").build()).build();
            HttpProxyConfig on = HttpProxyConfig.newBuilder().setEnabled(BoolValue.newBuilder().setValue(true).build()).setHostName(StringValue.newBuilder().setValue("proxy.example.invalid").build()).build();
            // The stored proxy config is replaced by one that holds only these two entries.
            ServerFixtures.restore(core, saved.toBuilder().setUserConfig(saved.getUserConfig().toBuilder()
                .setProxyConfig(ProxyConfig.newBuilder().setHttpProxyConfig(off).setHttpsProxyConfig(on))).build());

            Recorder<ProxyView> page = Recorder.of(ProxyView.class);
            new ProxyPreferencesViewPresenter(core.services, page.proxy, new ProxyModel());
            ProxyModel loaded = awaitLoaded(page);
            assertFalse(loaded.isHttpProxyEnabled());
            assertTrue(loaded.isHttpsProxyEnabled());
            CompletableFuture<String> status = new CompletableFuture<>();
            ProxyConfigUtils.refreshProxySettings(core.services, status::complete);
            // The status puts each protocol on its own line; HTTP reads "No proxy" because it is
            // disabled, not because it has no host.
            assertEquals("HTTP proxy: No proxy\nHTTPS proxy: proxy.example.invalid", status.get(10, TimeUnit.SECONDS));
            // Puts back the configuration read at the start of the test.
            ServerFixtures.restore(core, saved);
        }
    }

    private static ProxyModel awaitLoaded(Recorder<ProxyView> page) throws Exception {
        // The first setModel call is taken as the initial model and the second as the loaded one,
        // so index 1 is read once at least two calls have arrived.
        Recorder.until(() -> page.calls("setModel").size() >= 2);
        return (ProxyModel) page.calls("setModel").get(1)[0];
    }
}
