package com.solnotix.core.scan;

import com.solnotix.controller.RemoteReference;
import com.solnotix.controller.v1.services.issues.ScanInfoResponse;
import com.solnotix.core.models.Result;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.scan.FileScanInfo;
import com.solnotix.core.models.scan.HistoricalScan;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Coordinator responsible for tracking the status of "run scan" requests.
 */
public interface ScansCoordinator {

  /**
   * Update the state of {@code domain} asynchronously based on whether it is currently running or not.
   * @param domain    the domain to update the state of
   * @param scanId    the scan ID for the running scan that was previously requested
   * @return a future that will complete when the state has been updated
   */
  ListenableFuture<Void> updateRunningScanStateAsync(@NotNull Domain domain, @NotNull String scanId);

  /**
   * Update the state of {@code domain} asynchronously based on the fact that the scan completed.
   * @param domain    the domain to update the state of
   * @return a future that will complete when the state has been updated
   */
  ListenableFuture<Void> updateCompleteScanStateAsync(@NotNull Domain domain);

  /**
   * For the given {@link Domain} returns {@code true} if it is currently running, {@code false} otherwise.
   *
   * @param domain  The {@link Domain} to get the running scan state for
   * @return        {@code true} if the scan is running or {@code false} otherwise.
   */
  boolean getIsScanRunning(@NotNull Domain domain);

  /**
   * For the given {@link Domain} returns the information of the most recent scan associated with the specified
   * domain synchronously.
   *
   * @param domain     The domain to get the mostRecentScan for.
   * @return           the {@link FileScanInfo} for the most recent scan
   */
  FileScanInfo getMostRecentScanOfType(Domain domain);

  /**
   * For the given {@link Domain} retrieve the most recent completed manual scan information asynchronously.
   *
   * @param domain       The domain to get the mostRecentScan for.
   * @return             A {@link FileScanInfo} object that represents the scan information for the most recent scan.
   */
  ListenableFuture<FileScanInfo> reloadLastCompletedManualScanInfoAsync(@NotNull Domain domain);

  /**
   * Get information about recent scans.
   * @return an async response to the request for scan info
   */
  ListenableFuture<ScanInfoResponse> getScanInfoAsync();

  /**
   * Gets information about the historical scans.
   * @return an async response to the request
   */
  ListenableFuture<Result<List<HistoricalScan>>> loadHistoricalScansAsync();

  /**
   * Return a {@link RemoteReference} for the provided {@code scanConfigId}.
   * @param scanConfigId the string ID of a historical scan config
   * @return an async response to the request for the RemoteReference
   */
  ListenableFuture<Result<RemoteReference>> getRemoteReferenceForHistoricalScanConfigAsync(@NotNull String scanConfigId);
}
