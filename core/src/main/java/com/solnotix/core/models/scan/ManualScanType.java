/*
 * Enum marked for removal that lists each manual scan choice. Every constant holds a localized
 * menu label, a tool name shared by that tool's variants, a refresh tier, a tool type and a
 * domain. The messages are looked up once, when the enum is initialized.
 */
package com.solnotix.core.models.scan;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.utils.Messages;

@Deprecated(forRemoval = true)
public enum ManualScanType {
  /**
   * Sigma and Coverity each have a Fast single-file entry and a Full entry, all in the SAST
   * domain.
   */
  SIGMA_SINGLE_FILE(
          Messages.getMessage("SASTIssuesViewManualScanTypeSelectionSigmaSingle"),
          Messages.getMessage("ManualScanTypeSigma"),
          RefreshResultsRequest.Tier.Fast,
          LicensedToolsConfig.Type.Sigma,
          Domain.SAST),
  SIGMA_FULL_SCAN(
          Messages.getMessage("SASTIssuesViewManualScanTypeSelectionSigmaFull"),
          Messages.getMessage("ManualScanTypeSigma"),
          RefreshResultsRequest.Tier.Full,
          LicensedToolsConfig.Type.Sigma,
          Domain.SAST),
  COVERITY_SINGLE_FILE(
          Messages.getMessage("SASTIssuesViewManualScanTypeSelectionCoveritySingle"),
          Messages.getMessage("ManualScanTypeCoverity"),
          RefreshResultsRequest.Tier.Fast,
          LicensedToolsConfig.Type.Coverity,
          Domain.SAST),
  COVERITY_FULL_SCAN(
          Messages.getMessage("SASTIssuesViewManualScanTypeSelectionCoverityFull"),
          Messages.getMessage("ManualScanTypeCoverity"),
          RefreshResultsRequest.Tier.Full,
          LicensedToolsConfig.Type.Coverity,
          Domain.SAST),
  /**
   * Black Duck has only a Full entry, and it is the only one in the SCA domain.
   */
  BLACK_DUCK_FULL_SCAN(
          Messages.getMessage("SCAIssuesViewManualScanTypeSelectionBlackDuck"),
          Messages.getMessage("ManualScanTypeBlackDuck"),
          RefreshResultsRequest.Tier.Full,
          LicensedToolsConfig.Type.Blackduck,
          Domain.SCA);

  private final String displayText;
  private final String toolDisplayName;
  private final RefreshResultsRequest.Tier scanTier;
  private final LicensedToolsConfig.Type toolType;
  private final Domain domain;

  /**
   * Arguments come in this order: menu label, tool name, tier, tool type, domain.
   */
  ManualScanType(
          String displayText,
          String toolDisplayName,
          RefreshResultsRequest.Tier tier,
          LicensedToolsConfig.Type type,
          Domain domain) {
    this.displayText = displayText;
    this.toolDisplayName = toolDisplayName;
    this.scanTier = tier;
    this.toolType = type;
    this.domain = domain;
  }

  public String getDisplayText() {
    return this.displayText;
  }

  /**
   * Returns the tool name, which is the same for both Sigma entries and for both Coverity entries.
   * The per-entry menu label comes from getDisplayText instead.
   */
  public String getDisplayName() {
    return this.toolDisplayName;
  }

  public RefreshResultsRequest.Tier getScanTier() {
    return this.scanTier;
  }

  public LicensedToolsConfig.Type getToolType() {
    return this.toolType;
  }

  public Domain getToolDomain() {
    return this.domain;
  }
}
