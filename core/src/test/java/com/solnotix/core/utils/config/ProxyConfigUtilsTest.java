/*
 * Checks the proxy status text that ProxyConfigUtils.refreshProxySettings hands to its callback,
 * for proxy settings read from the controller's user configuration. Each case builds a
 * ProxyConfig, and status wraps it in a configuration response. That response is served by a fake
 * ConfigurationService reached through a fake ControllerClientService, and the text the callback
 * receives is returned. The cases pin down the order of precedence: "no proxy" first, then the
 * system proxy, then the custom HTTP and HTTPS proxies.
 */
package com.solnotix.core.utils.config;

import com.solnotix.controller.BoolValue;
import com.solnotix.controller.HttpProxyConfig;
import com.solnotix.controller.ProxyConfig;
import com.solnotix.controller.StringValue;
import com.solnotix.controller.Uint32Value;
import com.solnotix.controller.UserConfig;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.AnalysisContextService;
import com.google.common.util.concurrent.Futures;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The proxy status line the authentication views show for the controller's proxy configuration.
 */
@ExtendWith(RunInline.class)
class ProxyConfigUtilsTest {

    /**
     * Enabled, host "proxy", port 3128: the cases below copy it and clear one field at a time.
     */
    private static final HttpProxyConfig PROXY = HttpProxyConfig.newBuilder().setEnabled(BoolValue.newBuilder().setValue(true))
        .setHostName(StringValue.newBuilder().setValue("proxy")).setPort(Uint32Value.newBuilder().setValue(3128)).build();

    @Test
    void noProxyWinsOverTheSystemProxyWhichWinsOverCustomProxies() {
        // With all three set, "No proxy" wins; without it, the system proxy hides the custom HTTP
        // proxy.
        assertEquals("No proxy", status(ProxyConfig.newBuilder().setNoProxy(on()).setUseSystemProxy(on()).setHttpProxyConfig(PROXY)));
        assertEquals("System proxy", status(ProxyConfig.newBuilder().setUseSystemProxy(on()).setHttpProxyConfig(PROXY)));
    }

    @Test
    void customProxiesShareALineWhenEqualAndCountOnlyWhenEnabledWithAHost() {
        // Identical HTTP and HTTPS settings print one combined line instead of two.
        assertEquals("HTTP and HTTPS proxy: proxy:3128", status(ProxyConfig.newBuilder().setHttpProxyConfig(PROXY).setHttpsProxyConfig(PROXY)));
        // An HTTPS proxy with an empty host name counts as none, so that line reads "No proxy"
        // while the HTTP line keeps host and port.
        assertEquals("HTTP proxy: proxy:3128\nHTTPS proxy: No proxy", status(ProxyConfig.newBuilder().setHttpProxyConfig(PROXY)
            .setHttpsProxyConfig(PROXY.toBuilder().setHostName(StringValue.getDefaultInstance()))));
        // Clearing enabled disables the HTTP proxy; clearing only the port leaves the HTTPS proxy
        // printed as the bare host "proxy" with no ":3128".
        assertEquals("HTTP proxy: No proxy\nHTTPS proxy: proxy", status(ProxyConfig.newBuilder().setHttpProxyConfig(PROXY.toBuilder().clearEnabled())
            .setHttpsProxyConfig(PROXY.toBuilder().clearPort())));
        // When the one custom proxy given isn't enabled, the whole status collapses to the single
        // line "No proxy".
        assertEquals("No proxy", status(ProxyConfig.newBuilder().setHttpProxyConfig(PROXY.toBuilder().clearEnabled())));
    }

    private static BoolValue on() {
        return BoolValue.newBuilder().setValue(true).build();
    }

    /**
     * The configuration future is already complete and the text is read right after
     * refreshProxySettings returns, so the callback must have run by then.
     */
    private static String status(ProxyConfig.Builder proxy) {
        // The proxy settings go inside a UserConfig, since the code under test reads them from the
        // response's user configuration.
        GetConfigurationResponse response = GetConfigurationResponse.newBuilder().setUserConfig(UserConfig.newBuilder().setProxyConfig(proxy)).build();
        ConfigurationService configuration = fake(ConfigurationService.class, Map.of("getConfiguration", Futures.immediateFuture(response)));
        Map<Class<?>, Object> services = Map.of(AnalysisContextService.class, context(),
            ControllerClientService.class, fake(ControllerClientService.class, Map.of("getConfigurationService", Optional.of(configuration))));
        AtomicReference<String> status = new AtomicReference<>();
        ProxyConfigUtils.refreshProxySettings(registry(services), status::set);
        return status.get();
    }
}
