package com.solnotix.core.controller;

import com.solnotix.core.models.Result;

import java.io.File;
import java.nio.file.Path;

/**
 * Locates, unpacks and versions the embedded controller executable. Failures come back as an error
 * Result rather than an exception, so callers must check hasError before using the file.
 */
public interface ControllerExtractionService {
  /**
   * Attempts to extract the controller binary, or returns a custom controller path if one is configured.
   */
  Result<File> detectAndExtractController();

  /**
   * Attempts to extract the controller binary to the path provided.
   *
   * The controller is extracted if it does not exist yet or is older than the embedded binary.
   */
  Result<File> extractController(Path controllerRootPath);

  /**
   * Returns the jar version. e.g. Given _controller-binaries-v0.0.1-8g0h123f-all.jar_
   * it returns _v0.0.1-8g0h123f_.
   *
   * @return jar version
   */
  String getJarVersion();

  /**
   * Returns the platform executable
   *
   * @return windows will return /<OS>/<arch>/controller.exe
   *         others will return /<OS>/<arch>/controller
   */
  String getControllerBinaryPath();
}
