package com.solnotix.core.issues;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.core.models.resources.Resource;
import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;

/**
 * Responsible for coordinating Solnotix scans of local source(s).
 */
public interface LocalViewScansCoordinator {

  /**
   * Start a specific scan.
   * @param initialLocalScanId The scan id sent with all preflight and executed scans,
   *                           and used in updating view resources on the controller.
   * @param resources The local source(s) of the scan.
   * @param tier The tier of the scan.
   * @param trigger The trigger of the scan.
   * @param licensedToolsType The tool license type.
   */
  void startScan(@NotNull String initialLocalScanId,
                 @NotNull ImmutableSet<Resource> resources,
                 @NotNull RefreshResultsRequest.Tier tier,
                 @NotNull RefreshResultsRequest.Trigger trigger,
                 @NotNull LicensedToolsConfig.Type licensedToolsType);
}
