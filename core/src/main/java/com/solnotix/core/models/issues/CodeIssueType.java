package com.solnotix.core.models.issues;

import com.solnotix.controller.ExternalLink;

import java.util.List;

/**
 * A class containing general data about an issue type that is used per occurrence.
 */
public class CodeIssueType {
  /**
   * Local effect detailing describes the specific effect
   * of this issue type as seen in the context of this specific occurrence.
   */
  private final String localEffect;

  /**
   * Generic description of the issue type.
   */
  private final String description;

  /**
   * Name of the checker that found the issue.
   */
  private final String checkerName;

  /**
   * Issue category.
   */
  private final String category;

  /**
   * External links associated with the issue.
   */
  private final List<ExternalLink> externalLinks;

  /**
   * Represents the type of the issue.
   */
  private final String type;

  /**
   * @param localEffect   the local effect string
   * @param type          the type of issue
   * @param description   the generic description for the issue
   * @param checkerName   the name of the checker that found the issue
   * @param category      the issue category
   * @param externalLinks list of external links associated with the issue type
   */
  public CodeIssueType(String localEffect, String type, String description, String checkerName, String category, List<ExternalLink> externalLinks) {
    // Note the argument order: type comes second, between localEffect and description. Swapping
    // the String arguments would not be caught at compile time.
    this.localEffect = localEffect;
    this.type = type;
    this.description = description;
    this.checkerName = checkerName;
    this.externalLinks = externalLinks;
    this.category = category;
  }

  /**
   * Gets the local effect description
   *
   * @return the local effect description
   */
  public String getLocalEffect() {
    return this.localEffect;
  }

  /**
   * Gets issue generic description
   *
   * @return Gets the generic issue description
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * Gets the name of the checker that found the issue
   *
   * @return the name of the checker
   */
  public String getCheckerName() {
    return this.checkerName;
  }

  /**
   * Gets external links descriptions.
   *
   * @return external links descriptions
   */
  public List<ExternalLink> getExternalLinksList() {
    // Returns the same list that was passed in, so changes made through it are visible to every
    // holder of this type.
    return this.externalLinks;
  }

  /**
   * Gets the issue category
   *
   * @return the issue category
   */
  public String getCategory() {
    return this.category;
  }

  /**
   * Gets the desired text to be displayed in the {@code Type} column for this type
   *
   * @return the desired text to be displayed in the {@code Type} column
   */
  public String getTypeTitle() {
    // Backed by the type constructor argument.
    return this.type;
  }
}
