/*
 * Subclasses AbstractProxyService with a fixed host:port raw proxy and calls syncProxy. It checks
 * that the raw proxy was handed once to convertToProxyInfo, and that the plugin state service then
 * raises CONTROLLER_PROXY_STATE_CHANGED within ten seconds. The state listener is added before
 * syncing so the change cannot be missed.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.ProxyInfo;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProxyService;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The IDE proxy service syncs the IDE proxy to the controller, which raises CONTROLLER_PROXY_STATE_CHANGED. */
class IdeProxyJobTest {

    @Test
    void syncSendsTheIdeProxyAndRaisesTheProxyStateChange() throws Exception {
        try (StartedCore core = StartedCore.start(services -> { })) {
            CountDownLatch changed = new CountDownLatch(1);
            core.get(PluginStateService.class).addPluginStateChangedListener(state -> {
                if (state == PluginStateService.PluginStateTypeEnum.CONTROLLER_PROXY_STATE_CHANGED) {
                    changed.countDown();
                }
            });
            IdeProxyService proxy = new IdeProxyService(core.services);
            proxy.syncProxy();
            // This assertion needs convertToProxyInfo to have run before syncProxy returns. The
            // state change is awaited separately because it may arrive later on another thread.
            assertEquals(List.of("proxy.example:3128"), proxy.converted);
            assertTrue(changed.await(10, TimeUnit.SECONDS));
        }
    }

    /** The IDE's proxy service; its raw proxy is a host:port string. */
    private static final class IdeProxyService extends AbstractProxyService<String> {
        /**
         * Records each raw proxy passed to convertToProxyInfo; copy-on-write, so the test thread
         * sees adds made on any thread.
         */
        final List<String> converted = new CopyOnWriteArrayList<>();

        IdeProxyService(ServiceProvider serviceProvider) {
            super(serviceProvider);
        }

        @Override
        public String getRawProxyFromIde() {
            return "proxy.example:3128";
        }

        @Override
        public ProxyInfo convertToProxyInfo(String rawProxy) {
            converted.add(rawProxy);
            // An empty ProxyInfo is enough, since the test checks only that conversion was asked
            // for and that the change is reported.
            return ProxyInfo.getDefaultInstance();
        }
    }
}
