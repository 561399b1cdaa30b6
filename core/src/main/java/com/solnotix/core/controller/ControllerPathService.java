package com.solnotix.core.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Resolves filesystem locations for the controller install, and per-id paths for its output
 * configuration files.
 */
public interface ControllerPathService {

  /**
   * Provides the resolved Path of the controller home.
   *
   * @return controller home Path
   */
  Path getControllerHome();

  /**
   * Provides an resolved Path for controller binary RootPath.
   *
   * @return Controller RootPath
   */
  Path getControllerBinaryRootPath();


  /**
   * Provides the default file path for controller stdout.
   *
   * @param id processor id
   * @return default outputFileName
   */
  String getDefaultOutputConfigFilePath(String id);

  /**
   * Gets the controller startup output config file.
   *
   * @param id controller id/identifier
   * @return The controller startup output config file
   */
  String getStartupOutputConfFilePath(String id);

  /**
   * Provides a major/minor version number only.
   *
   * @param version the version number
   * @return The number in major.minor xx.xx format
   */
  String getMajorMinorVersion(String version);

  /**
   * Returns the startup output config as a File for the given id. Resolving it may fail with
   * IOException.
   */
  File getStartupOutputConfigFile(String id) throws IOException;
}
