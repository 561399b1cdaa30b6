/*
 * Resolves file system locations for the controller: its home directory, its bin folder and the
 * JSON startup output config file for a version. The home comes from an environment setting when
 * that is enabled, and otherwise from a controller folder under the working directory. The other
 * paths are built on the home. Environment settings choose the startup file in a fixed order of
 * precedence. Versions are cut to their first three dot-separated fields before they go into file
 * names.
 */
package com.solnotix.core.controller.internal;

import com.solnotix.core.controller.ControllerPathService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.utils.EnvironmentUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation class of {@link ControllerPathService}.
 */
public class ControllerPathServiceImpl extends ProviderBase implements ControllerPathService {
  public ControllerPathServiceImpl(@NotNull final ServiceProvider serviceProvider) {
    super(serviceProvider);
  }

  @Override
  public Path getControllerBinaryRootPath() {
    // Built from getControllerHome, so it follows the same override rule as the home.
    return Paths.get(getControllerHome().toString(), "bin");
  }

  @Override
  public Path getControllerHome() {
    if (EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_HOME.isEnabled()) return Paths.get(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_HOME.getValue());

    // For example, a working directory of /work gives /work/controller.
    return Paths.get(EnvironmentUtils.getWorkingDirectory(), "controller");
  }

  @Override
  public File getStartupOutputConfigFile(final String version) throws IOException {
    final String controllerVersion = getMajorMinorVersion(version);

    // an explicit output file takes highest precedence,
    // then a temp output file, followed by the default path
    if (EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_OUTPUT_FILE.isEnabled()) {
      return new File(EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_OUTPUT_FILE.getValue());
    } else if (EnvironmentUtils.SOLNOTIX_DESKTOP_CONTROLLER_USE_TEMP_OUTPUT_FILE.isEnabled()) {
      // Each call creates a new empty file in the system temp directory, named like startup-1.2.3
      // followed by a random part and .json, so repeated calls return different files.
      return File.createTempFile(MessageFormat.format("startup-{0}", controllerVersion), ".json");
    } else {
      return new File(getDefaultOutputConfigFilePath(controllerVersion));
    }
  }

  @Override
  public String getDefaultOutputConfigFilePath(final String controllerVersion) {
    // For example, version 1.2.3 gives the absolute path of <home>/config/startup-1.2.3.json.
    return Paths.get(getControllerHome().toString(),
                     "config",
                     MessageFormat.format("startup-{0}.json", controllerVersion)).toFile().getAbsolutePath();
  }

  @Override
  public String getStartupOutputConfFilePath(final String version) {
    try {
      return getStartupOutputConfigFile(version).getAbsolutePath();
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public String getMajorMinorVersion(String fullVersion) {
    final var versionFields = fullVersion.split("\\.");
    if (versionFields.length < 3) {
      return "";
    }
    return versionFields[0] + "." + versionFields[1] + "." + versionFields[2];
  }
}
