/*
 * Reads the IDE's proxy setting as its own type T, converts it to ProxyInfo, and sets or syncs the
 * proxy.
 */
package com.solnotix.core.services;

import com.solnotix.controller.ProxyInfo;

public interface ProxyService<T> {
    T getRawProxyFromIde();

    ProxyInfo convertToProxyInfo(T rawProxy);

    void setProxy(ProxyInfo proxyInfo);

    void syncProxy();
}
