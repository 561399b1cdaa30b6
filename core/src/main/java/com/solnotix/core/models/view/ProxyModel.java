/*
 * Holds the proxy settings shown on a proxy preferences screen as plain booleans and strings.
 * parseUserConfig is the only method that writes the fields. It copies them from the ProxyConfig
 * inside a UserConfig: when that config equals the default instance it resets everything, and
 * otherwise it reads each value from the nested HTTP and HTTPS configs. The string getters turn
 * any null field into an empty string, so callers never get null text. Logins are kept but no
 * passwords, which ProxyView supplies separately.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.ProxyConfig;
import com.solnotix.controller.UserConfig;

public class ProxyModel implements Model {
  // Proxy configuration fields
  private boolean systemProxy = true;
  private boolean noProxy;
  private boolean httpProxyEnabled;
  private String httpHostName;
  /**
   * Ports are held as text so an unset port can be shown as an empty field rather than as 0.
   */
  private String httpPortNumber;
  private boolean httpProxyAuthenticationEnabled;
  private String httpLogin;
  private boolean httpsProxyEnabled;
  private String httpsHostName;
  private String httpsPortNumber;
  private boolean httpsProxyAuthenticationEnabled;
  private String httpsLogin;
  private String bypassList;

  /**
   * Fills this ProxyModel from the ProxyConfig of the given user config.
   * Only the ProxyConfig part of the user config is read.
   *
   * @param userConfig User config which will be used to parse the data from
   */
  public void parseUserConfig(UserConfig userConfig) {
    ProxyConfig proxyConfig = userConfig.getProxyConfig();
    // A default ProxyConfig means nothing has been configured yet, so all fields
    // are reset and "Use System Proxy Settings" is selected
    if (proxyConfig.equals(ProxyConfig.getDefaultInstance())) {
      // system proxy is enabled by default
      systemProxy = true;
      noProxy = false;
      httpProxyEnabled = false;
      httpHostName = "";
      httpPortNumber = "";
      httpProxyAuthenticationEnabled = false;
      httpLogin = "";
      httpsProxyEnabled = false;
      httpsHostName = "";
      httpsPortNumber = "";
      httpsProxyAuthenticationEnabled = false;
      httpsLogin = "";
      bypassList = "";
    } else {
      // Each value is unwrapped with getValue(), and the HTTP and HTTPS sections come from their
      // own nested configs, so they can differ.
      systemProxy = proxyConfig.getUseSystemProxy().getValue();
      noProxy = proxyConfig.getNoProxy().getValue();
      httpProxyEnabled = proxyConfig.getHttpProxyConfig().getEnabled().getValue();
      httpHostName = proxyConfig.getHttpProxyConfig().getHostName().getValue();
      // A port of 0 is treated as unset and becomes an empty string; any other port becomes its
      // decimal text, so 8080 gives "8080" and 0 gives "".
      String portNumber = "";
      if (proxyConfig.getHttpProxyConfig().getPort().getValue() != 0) {
        portNumber = Integer.toString(proxyConfig.getHttpProxyConfig().getPort().getValue());
      }
      httpPortNumber = portNumber;
      httpProxyAuthenticationEnabled = proxyConfig.getHttpProxyConfig().getAuthenticated().getValue();
      httpLogin = proxyConfig.getHttpProxyConfig().getUsername().getValue();
      httpsProxyEnabled = proxyConfig.getHttpsProxyConfig().getEnabled().getValue();
      httpsHostName = proxyConfig.getHttpsProxyConfig().getHostName().getValue();
      // Reset before reuse; without it an HTTPS port of 0 would inherit the HTTP port's text.
      portNumber = "";
      if (proxyConfig.getHttpsProxyConfig().getPort().getValue() != 0) {
        portNumber = Integer.toString(proxyConfig.getHttpsProxyConfig().getPort().getValue());
      }
      httpsPortNumber = portNumber;
      httpsProxyAuthenticationEnabled = proxyConfig.getHttpsProxyConfig().getAuthenticated().getValue();
      httpsLogin = proxyConfig.getHttpsProxyConfig().getUsername().getValue();
      bypassList = proxyConfig.getBypassHosts().getValue();
    }
  }

  public boolean isSystemProxy() {
    return systemProxy;
  }

  public boolean isNoProxy() {
    return noProxy;
  }

  public boolean isHttpProxyEnabled() {
    return httpProxyEnabled;
  }

  public String getHttpHostName() {
    // String fields stay null until parseUserConfig runs, so each string getter falls back to an
    // empty string.
    return httpHostName != null ? httpHostName : "";
  }

  public String getHttpPortNumber() {
    return httpPortNumber != null ? httpPortNumber : "";
  }

  public boolean isHttpProxyAuthenticationEnabled() {
    return httpProxyAuthenticationEnabled;
  }

  public String getHttpLogin() {
    return httpLogin != null ? httpLogin : "";
  }

  public boolean isHttpsProxyEnabled() {
    return httpsProxyEnabled;
  }

  public String getHttpsHostName() {
    return httpsHostName != null ? httpsHostName : "";
  }

  public String getHttpsPortNumber() {
    return httpsPortNumber != null ? httpsPortNumber : "";
  }

  public boolean isHttpsProxyAuthenticationEnabled() {
    return httpsProxyAuthenticationEnabled;
  }

  public String getHttpsLogin() {
    return httpsLogin != null ? httpsLogin : "";
  }

  public String getBypassList() {
    return bypassList != null ? bypassList : "";
  }
}
