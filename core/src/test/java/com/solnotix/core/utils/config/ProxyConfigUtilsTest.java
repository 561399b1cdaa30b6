package com.solnotix.core.utils.config;

import com.solnotix.controller.BoolValue;
import com.solnotix.controller.HttpProxyConfig;
import com.solnotix.controller.ProxyConfig;
import com.solnotix.controller.StringValue;
import com.solnotix.controller.Uint32Value;
import com.solnotix.controller.UserConfig;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ThreadingService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.impl.AbstractServiceProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The proxy status line the authentication views show for the controller's proxy configuration.
 */
class ProxyConfigUtilsTest {

    private static final HttpProxyConfig PROXY = HttpProxyConfig.newBuilder().setEnabled(BoolValue.newBuilder().setValue(true))
        .setHostName(StringValue.newBuilder().setValue("proxy")).setPort(Uint32Value.newBuilder().setValue(3128)).build();

    @BeforeAll
    static void runEverythingInline() {
        Threading.setThreadingServiceSupplier(() -> fake(ThreadingService.class, Map.of("isMainThread", false, "isBackgroundThread", false,
            "switchToMainThreadAsync", Futures.immediateVoidFuture(), "switchToBackgroundThreadAsync", Futures.immediateVoidFuture(),
            "getMainThreadExecutorService", MoreExecutors.newDirectExecutorService(),
            "getBackgroundThreadExecutorService", MoreExecutors.newDirectExecutorService())));
    }

    @AfterAll
    static void reset() {
        Threading.reset();
    }

    @Test
    void noProxyWinsOverTheSystemProxyWhichWinsOverCustomProxies() {
        assertEquals("No proxy", status(ProxyConfig.newBuilder().setNoProxy(on()).setUseSystemProxy(on()).setHttpProxyConfig(PROXY)));
        assertEquals("System proxy", status(ProxyConfig.newBuilder().setUseSystemProxy(on()).setHttpProxyConfig(PROXY)));
    }

    @Test
    void customProxiesShareALineWhenEqualAndCountOnlyWhenEnabledWithAHost() {
        assertEquals("HTTP and HTTPS proxy: proxy:3128", status(ProxyConfig.newBuilder().setHttpProxyConfig(PROXY).setHttpsProxyConfig(PROXY)));
        assertEquals("HTTP proxy: proxy:3128\nHTTPS proxy: No proxy", status(ProxyConfig.newBuilder().setHttpProxyConfig(PROXY)
            .setHttpsProxyConfig(PROXY.toBuilder().setHostName(StringValue.getDefaultInstance()))));
        assertEquals("HTTP proxy: No proxy\nHTTPS proxy: proxy", status(ProxyConfig.newBuilder().setHttpProxyConfig(PROXY.toBuilder().clearEnabled())
            .setHttpsProxyConfig(PROXY.toBuilder().clearPort())));
        assertEquals("No proxy", status(ProxyConfig.newBuilder().setHttpProxyConfig(PROXY.toBuilder().clearEnabled())));
    }

    private static BoolValue on() {
        return BoolValue.newBuilder().setValue(true).build();
    }

    private static String status(ProxyConfig.Builder proxy) {
        GetConfigurationResponse response = GetConfigurationResponse.newBuilder().setUserConfig(UserConfig.newBuilder().setProxyConfig(proxy)).build();
        ConfigurationService configuration = fake(ConfigurationService.class, Map.of("getConfiguration", Futures.immediateFuture(response)));
        Map<Class<?>, Object> services = Map.of(AnalysisContextService.class, fake(AnalysisContextService.class, Map.of("getContextId", AnalysisContext.Id.getDefaultInstance())),
            ControllerClientService.class, fake(ControllerClientService.class, Map.of("getConfigurationService", Optional.of(configuration))));
        AtomicReference<String> status = new AtomicReference<>();
        ProxyConfigUtils.refreshProxySettings(new AbstractServiceProvider() {
            @Override
            protected <T> T getServiceImpl(@NotNull Class<T> clazz) {
                return clazz.cast(services.get(clazz));
            }

            @Override
            protected <T> @NotNull ImmutableList<T> getProvidersImpl(@NotNull Class<T> clazz) {
                return ImmutableList.of();
            }
        }, status::set);
        return status.get();
    }

    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
            method.getDeclaringClass() != Object.class ? answers.get(method.getName())
                : method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName()));
    }
}
