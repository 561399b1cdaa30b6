/*
 * Builds a readable proxy status string from the controller's user configuration and passes it to
 * a callback supplied by the caller. refreshProxySettings requests the configuration for the
 * current analysis context. getProxyStatusInfo sorts the proxy config into no proxy, system proxy
 * or custom proxy, and getProxyHostAndPort renders each custom endpoint. createProxyStatusInfo
 * then chooses which labels to show, and getProxyStatusText formats the final string.
 */
package com.solnotix.core.utils.config;

import com.solnotix.controller.HttpProxyConfig;
import com.solnotix.controller.ProxyConfig;
import com.solnotix.controller.services.config.GetConfigurationRequest;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.view.AuthenticationView.ProxyStatusInfo;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility functions for proxy configuration.
 */
public class ProxyConfigUtils {
    public static void refreshProxySettings(ServiceProvider serviceProvider, Consumer<String> handleProxyStatus) {
        GetConfigurationRequest getConfigurationRequest =
                GetConfigurationRequest.newBuilder().
                        setContextId(serviceProvider.getService(AnalysisContextService.class).getContextId()).build();
        serviceProvider.getService(ControllerClientService.class).getConfigurationService().map(configurationService -> Fluent
                .begin(configurationService.getConfiguration(getConfigurationRequest)).then((Consumer<GetConfigurationResponse>) (getConfigurationResponse -> {
                    // handleProxyStatus is called only when the response, its user config and its
                    // proxy config are all non-null; otherwise nothing is reported.
                    if (getConfigurationResponse != null && getConfigurationResponse.getUserConfig() != null
                            && getConfigurationResponse.getUserConfig().getProxyConfig() != null) {
                        handleProxyStatus.accept(getProxyStatusText(getProxyStatusInfo(getConfigurationResponse.getUserConfig().getProxyConfig())));
                    }
                })));
    }
    private static String getProxyStatusText(ProxyStatusInfo proxyStatusInfo) {
        // There are three layouts. With no label, the single status is shown bare. With a combined
        // label, one shared value is used. Otherwise separate HTTP and HTTPS lines are joined by a
        // newline, for example when HTTP is "a:80" and HTTPS is "b:443".
        if (proxyStatusInfo.showNoLabel) {
            return proxyStatusInfo.httpProxyStatus;
        } else if (proxyStatusInfo.showCombinedLabel) {
            return MessageFormat.format(Messages.getMessage("AuthenticationProxyBoth"), proxyStatusInfo.httpProxyStatus);
        } else {
            return MessageFormat.format(Messages.getMessage("AuthenticationProxyHttpLabel"), proxyStatusInfo.httpProxyStatus) + "\n" +
                    MessageFormat.format(Messages.getMessage("AuthenticationProxyHttpsLabel"), proxyStatusInfo.httpsProxyStatus);
        }
    }


    private static ProxyStatusInfo getProxyStatusInfo(ProxyConfig proxyConfig) {
        // The no-proxy flag is checked before the system-proxy flag, so the no-proxy message wins
        // when both are set.
        if (proxyConfig.getNoProxy().getValue()) {
            return new ProxyStatusInfo(Messages.getMessage("AuthenticationProxyNoProxy"), true);
        } else if (proxyConfig.getUseSystemProxy().getValue()) {
            return new ProxyStatusInfo(Messages.getMessage("AuthenticationProxySystemProxy"), true);
        } else {
            // Show custom proxy settings
            String httpProxyStatus = getProxyHostAndPort(proxyConfig.getHttpProxyConfig());
            String httpsProxyStatus = getProxyHostAndPort(proxyConfig.getHttpsProxyConfig());

            return createProxyStatusInfo(httpProxyStatus, httpsProxyStatus);
        }
    }

    private static String getProxyHostAndPort(HttpProxyConfig proxyConfig) {
        // Returns "" unless the config is non-null, its enabled flag is true and the host is
        // non-empty. A zero port is omitted: host "proxy" gives "proxy", or "proxy:8080" with port
        // 8080.
        if (proxyConfig != null && proxyConfig.getEnabled().getValue()) {
            String host = proxyConfig.getHostName().getValue();
            if (!StringUtils.isEmpty(host)) {
                int port = proxyConfig.getPort().getValue();
                return port != 0 ? host + ":" + port : host;
            }
        }
        return "";
    }

    private static ProxyStatusInfo createProxyStatusInfo(String httpProxyStatus, String httpsProxyStatus) {
        // The flags are computed before empty strings are replaced, so they reflect the real
        // settings. When both endpoints are empty, showNoLabel is set. When both are "proxy:8080",
        // the result is one combined line. When HTTP is "proxy:8080" and HTTPS is "", the labels
        // stay separate.
        boolean showNoLabel = StringUtils.isEmpty(httpProxyStatus) && StringUtils.isEmpty(httpsProxyStatus);
        boolean showCombinedLabel = !showNoLabel && StringUtils.equals(httpProxyStatus, httpsProxyStatus);

        // Empty endpoints are displayed as the no-proxy message. When both are empty, this
        // replaced HTTP value is what getProxyStatusText returns on its own.
        if (httpProxyStatus.isEmpty()) {
            httpProxyStatus = Messages.getMessage("AuthenticationProxyNoProxy");
        }

        if (httpsProxyStatus.isEmpty()) {
            httpsProxyStatus = Messages.getMessage("AuthenticationProxyNoProxy");
        }

        return new ProxyStatusInfo(httpProxyStatus, httpsProxyStatus, showCombinedLabel, showNoLabel);
    }
}
