/*
 * Declares the proxy settings screen as its controller sees it. It has accessors that read back
 * each edited field, mirroring ProxyModel, plus password getters and clear methods that have no
 * model counterpart, and status and spinner feedback.
 */
package com.solnotix.core.models.view;

public interface ProxyView extends View<ProxyModel> {

  boolean isSystemProxyEnabled();

  boolean isNoProxyEnabled();

  boolean isHttpProxyEnabled();

  String getHttpHostName();

  String getHttpPortNumber();

  boolean isHttpProxyAuthenticated();

  String getHttpLogin();

  boolean isHttpsProxyEnabled();

  String getHttpsHostName();

  String getHttpsPortNumber();

  boolean isHttpsProxyAuthenticated();

  String getHttpsLogin();

  String getBypassHosts();

  void showStatusMessage(boolean success, String message);

  String getHttpPassword();

  void clearHttpPassword();

  String getHttpsPassword();

  void clearHttpsPassword();

  void showLoadingSpinner(boolean show, String message);
}
