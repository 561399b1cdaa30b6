/*
 * Pushes proxy settings to the controller and tells plugin state listeners when the controller
 * answered. setProxy builds a request tagged with the current analysis context id and sends it
 * through the controller's configuration service on a Fluent background chain. A non-null response
 * fires CONTROLLER_PROXY_STATE_CHANGED. syncProxy is the entry point for IDE proxy changes, and
 * subclasses supply getRawProxyFromIde and convertToProxyInfo for their IDE's proxy type T. Both
 * public methods are final, so subclasses cannot change this sequence.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.ProxyInfo;
import com.solnotix.controller.services.config.SetProxyRequest;
import com.solnotix.controller.services.config.SetProxyResponse;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ProxyService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractProxyService<T> extends ProviderBase implements ProxyService<T> {
    private static final CSLogger logger = Logger.getLogger(AbstractProxyService.class.getName());

    public AbstractProxyService(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public final void setProxy(final ProxyInfo proxyInfo) {
        // The request, including the context id lookup, is built before the configuration service
        // is fetched, on every call.
        SetProxyRequest setProxyRequest = SetProxyRequest.newBuilder()
                .setContextId(getServiceProvider().getService(AnalysisContextService.class).getContextId())
                .setProxyinfo(proxyInfo)
                .build();
        // map is used only to run the send with the configuration service; the lambda returns null
        // and the mapped result is dropped.
        getServiceProvider().getService(ControllerClientService.class).getConfigurationService()
                .map((ConfigurationService configurationService) ->
                        {
                            // setProxy keeps no handle on this chain and returns without its
                            // result, so callers cannot tell whether the controller accepted the
                            // proxy.
                            Fluent.beginOnBackgroundThread()
                                    .thenAsync(unused -> configurationService.setProxy(setProxyRequest))
                                    .then((Consumer<SetProxyResponse>) (setProxyResponse -> {
                                        // A null response sends no notification, so listeners hear
                                        // only of calls that returned a response.
                                        if (setProxyResponse != null) {
                                            getServiceProvider().getService(PluginStateService.class).notifyListenersOfStateChange(
                                                    PluginStateService.PluginStateTypeEnum.CONTROLLER_PROXY_STATE_CHANGED);
                                        }
                                    }));
                            return null;
                        }
                );
    }

    @Override
    public final void syncProxy() {
        logger.info("Detected change in IDE proxy settings. Syncing proxy settings.");
        // The IDE's raw proxy settings are converted to ProxyInfo by the subclass and then sent
        // through setProxy like any other change.
        setProxy(convertToProxyInfo(getRawProxyFromIde()));
    }

}
