/*
 * Holds one settings row that pairs a server's type, name and URL with the source configured for
 * it. That source may be absent and can be replaced later. Static helpers render a source as its
 * reference path from the root down, copy rows, and compare rows by name, URL and source.
 */
package com.solnotix.core.issues.models;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.RemoteReference;
import com.solnotix.controller.ServerType;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.utils.Messages;

import java.util.ArrayList;
import java.util.List;

public class ConfiguredSourceRow implements Model {
  private final String serverUrl;
  private final String serverName;
  private final ServerType serverType;
  /**
   * The only mutable field. Null means no source is configured, which getSourceName turns into a
   * message and getSourceId turns into an empty string.
   */
  private ConfiguredSource configuredSource;

  public ConfiguredSourceRow(final ConfiguredSource configuredSource, final ServerType serverType,
          final String serverName, final String serverUrl) {
    this.serverName = serverName;
    this.serverUrl = serverUrl;
    this.configuredSource = configuredSource;
    this.serverType = serverType;
  }

  public ConfiguredSourceRow(final ServerType serverType, final String serverName,
          final String serverUrl) {
    // Starts the row with no configured source.
    this(null, serverType, serverName, serverUrl);
  }

  public static String getSourceFullPath(final ConfiguredSource configuredSource) {
    if (configuredSource == null) {
      return "";
    }

    // A null source gives an empty string. Otherwise the source's reference is rendered by the
    // overload below.
    return getSourceFullPath(configuredSource.getSource().getReference());
  }

  public static String getSourceFullPath(final RemoteReference reference) {
    if (reference == null)
      return "";

    final List<String> names = new ArrayList<>();
    // Walks from the given reference up through its parents and inserts each display name at the
    // front, so the result reads root first. For example, a reference main whose parent is repo
    // gives "repo > main".
    for (RemoteReference parent = reference; parent != null;
         parent = parent.hasParent() ? parent.getParent() : null) {
      names.add(0, parent.getInfo().getDisplayName());
    }

    return String.join(" > ", names);
  }

  public static ConfiguredSourceRow clone(final ConfiguredSourceRow source) {
    // The copy shares the same ConfiguredSource object, so a later setConfiguredSource on one row
    // does not affect the other.
    return new ConfiguredSourceRow(
        source.getConfiguredSource(), source.getServerType(),
        source.getServerName(), source.getServerUrl());
  }

  public ServerType getServerType() {
    return serverType;
  }

  public ConfiguredSource getConfiguredSource() {
    return configuredSource;
  }

  /**
   * Server type is not compared, so rows that differ only in type count as equal. The first row's
   * name and URL must be non-null, because equals is called on them.
   */
  public static boolean areEqual(final ConfiguredSourceRow first,
                                 final ConfiguredSourceRow second) {
    if (first == null) {
      // if both are null, they are equal
      return second == null;
    } else if (second == null) {
      // if one is null and the other is not, they are not equal
      return false;
    }

    // both objects are set, so compare their fields
    if (first.getServerName().equals(second.getServerName()) && first.getServerUrl().equals(second.getServerUrl()) && configuredSourcesAreEqual(first.getConfiguredSource(), second.getConfiguredSource())) {
      return true;
    }
    return false;
  }

  private static boolean configuredSourcesAreEqual(final ConfiguredSource first,
                                                   final ConfiguredSource second) {
    // if they are both null, return true
    if ((first == null) && (second == null)) {
      return true;
    }

    // One null and one set gives false. Otherwise ConfiguredSource.equals decides.
    return (first != null) && (first.equals(second));
  }

  public String getServerName() {
    return serverName;
  }

  public String getSourceName() {
    return configuredSource != null
        ? getSourceFullPath(configuredSource)
            : Messages.getMessage("PreferencesSourcesNoSourceConfigured");
  }

  public void setConfiguredSource(final ConfiguredSource selectedSource) {
    configuredSource = selectedSource;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getSourceId() {
    // An empty string stands for no configured source.
    return configuredSource != null ? configuredSource.getId() : "";
  }
}
