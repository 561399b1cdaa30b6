package com.solnotix.core.models.issues;

import com.solnotix.controller.services.analysis.Severity;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.utils.IssueUtils;
import com.solnotix.core.utils.Messages;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import vendor.com.google.protobuf.Timestamp;

/**
 * An issue with one or more occurrences, one of which is selected at a time. The description,
 * events, path, remediation and type getters all read the selected occurrence.
 */
public abstract class AbstractSASTIssue extends AbstractIssue implements SASTIssue {
  /**
   * External issue ID
   */
  private final String externalId;
  /**
   * Analysis occurrences or instance. Each instance represents one or more analysis events tied with the main event.
   */
  protected final List<CodeOccurrence> occurrences;
  /**
   * Index of the currently selected analysis instance
   */
  protected int selectedOccurrenceIndex = 0;
  /**
   * Index of the previously selected analysis instance
   */
  protected int previouslySelectedOccurrenceIndex = 0;

  public AbstractSASTIssue(String id, Severity severity, String domainName, Domain domain, com.solnotix.controller.services.analysis.Issue.Source source, Timestamp firstDetected, Timestamp lastDetected, Timestamp dismissedOn, SolnoTixIssuesTab tab, String externalId, List<CodeOccurrence> occurrences) {
    super(id, severity, domainName, domain, source, firstDetected, lastDetected, dismissedOn, tab);
    this.externalId = externalId;
    // Stored as given, not copied, so later changes by the caller are visible here.
    this.occurrences = occurrences;
  }

  public final String getDescription() {
    if (this.getSelectedOccurrence() == null) {
      return "";
    }

    StringBuilder stringBuilder = new StringBuilder();
    // For example, local effect "Leaks memory." and description "X" give "Leaks memory. X". A null
    // or empty local effect is skipped together with its space.
    String localEffect = this.getSelectedOccurrence().getType().getLocalEffect();
    if (StringUtils.isNotEmpty(localEffect)) {
      stringBuilder.append(localEffect);
      stringBuilder.append(" ");
    }
    stringBuilder.append(this.getSelectedOccurrence().getType().getDescription());
    return stringBuilder.toString();
  }

  public final String getIssueDetailsRemediation() {
    String remediation = this.getRemediation();
    // A null or empty remediation falls back to the default message.
    if (StringUtils.isEmpty(remediation)) {
      remediation = Messages.getMessage("IssueDefaultRemediationDetails");
    }
    return remediation;
  }

  /**
   * Give access to the external issue ID
   *
   * @return the external issue ID
   */
  public final String getExternalId() {
    return this.externalId;
  }

  /**
   * Gets the occurrences with the issue instances
   *
   * @return an unmodifiable collection of the issue instances
   */
  public final List<CodeOccurrence> getOccurrences() {
    // A new snapshot is made on each call, so changes through the result never reach this issue.
    return ImmutableList.copyOf(this.occurrences);
  }

  /**
   * We return the index of the selected occurrence
   *
   * @return the index of the selected analysis instance
   */
  @Override
  public int getSelectedOccurrenceIndex() {
    return this.selectedOccurrenceIndex;
  }

  /**
   * We return the selected occurrence object
   *
   * @return the selected analysis occurrence
   */

  @Nullable
  public CodeOccurrence getSelectedOccurrence() {
    return this.occurrences.get(this.selectedOccurrenceIndex);
  }

  /**
   * We return the previously selected occurrence object
   *
   * @return the previously selected analysis occurrence
   */

  @Override
  public CodeOccurrence getPreviouslySelectedOccurrence() {
    return this.occurrences.get(this.previouslySelectedOccurrenceIndex);
  }

  /**
   * We return the index of the previously selected occurrence
   *
   * @return the index of the previously selected analysis instance
   */
  @Override
  public int getPreviouslySelectedOccurrenceIndex() {
    return this.previouslySelectedOccurrenceIndex;
  }

  /**
   * Gets the list of events for the currently viewed analysis instance
   *
   * @return an unmodifiable list of analysis events
   */
  public final ImmutableList<CodeEvent> getEventsList() {
    return this.getSelectedOccurrence() == null
        ? ImmutableList.<CodeEvent>builder().build()
        : this.getSelectedOccurrence().getEventsList();
  }

  /**
   * Get the main event
   *
   * @return the main event
   */
  @Nullable
  public final CodeEvent getMainEvent() {
    return this.getSelectedOccurrence() == null ? null : this.getSelectedOccurrence().getMainEvent();
  }

  /**
   * Gets the file path of the selected occurrence
   *
   * @return the file path of the selected occurrence
   */
  public final String getMainEventFilePath() {
    return this.getSelectedOccurrence() == null ? "" : this.getSelectedOccurrence().getFilePath();
  }

  /**
   * Gets the file path of the selected occurrence
   *
   * @return the file path of the selected occurrence
   */
  public final String getMainEventOrFirstOccurrenceFilePath() {
    return this.getMainEventFilePath();
  }

  /**
   * Gets the remediation advice
   *
   * @return the remediation advice
   */
  public final String getRemediation() {
    return this.getSelectedOccurrence() == null ? "" : this.getSelectedOccurrence().getRemediationAdvice();
  }

  /**
   * Set the line number of the selected occurrence
   *
   * @param issueLineNumber the issue line number
   */
  public final void setIssueLineNumber(int issueLineNumber) {
    if (this.getSelectedOccurrence() == null) {
      return;
    }

    this.getSelectedOccurrence().setLineNumber(issueLineNumber);
  }

  /**
   * Returns whether the file of the selected occurrence exists on the computer
   *
   * @return true if the file exists on the computer or false otherwise
   */
  public final boolean locationExistsOnDisk() {
    return this.getSelectedOccurrence() == null ? false : this.getSelectedOccurrence().fileFoundOnDisk();
  }

  /**
   * Gets the list of events for the previously selected occurrence
   *
   * @return an unmodifiable list of analysis events from the previously selected occurrence
   */
  public ImmutableList<CodeEvent> getPreviousOccurrenceEventsList() {
    // The previous index also starts at 0, so before any selection this returns the current
    // occurrence's events.
    if (this.getPreviouslySelectedOccurrence() == null) {
      return ImmutableList.<CodeEvent>builder().build();
    }

    return this.getPreviouslySelectedOccurrence().getEventsList();
  }

  /**
   * Gets the path and line number of the issue
   *
   * @return The path with the line number
   */
  public final String getIssueFilePathWithLineNo() {
    // For example, path "src/Foo.java" and line 42 give "src/Foo.java:42". A null path prints as
    // "null".
    return new StringBuilder(String.valueOf(this.getMainEventFilePath())).append(":").append(this.getIssueLineNumber()).toString();
  }

  /**
   * Set selected occurrence for this analysis
   *
   * @param index the index of the selected occurrence
   */
  @Override
  public void setSelectedOccurrence(int index) {
    // Any out-of-range index, including -1 from indexOf, is ignored and leaves both indices
    // unchanged.
    if (index >= this.getOccurrences().size() || index < 0) {
      return;
    }

    // The previous index must be saved before it is overwritten. Reselecting the same index makes
    // previous equal to current.
    this.previouslySelectedOccurrenceIndex = this.selectedOccurrenceIndex;
    this.selectedOccurrenceIndex = index;
  }

  /**
   * Set selected occurrence for this analysis
   *
   * @param occurrence the selected occurrence
   */
  @Override
  public void setSelectedOccurrence(CodeOccurrence occurrence) {
    // indexOf matches by equals and picks the first match. An unknown occurrence gives -1, which
    // the overload ignores.
    this.setSelectedOccurrence(this.occurrences.indexOf(occurrence));
  }

  /**
   * Get the correct value for the {@code Type} column. Currently it shows {@code Occurrence Type}.
   *
   * @return the correct type to display in the {@code Type} column
   */
  @Override
  public final String getTypeDisplayText() {
    return this.getSelectedOccurrence() == null ? "" : this.getSelectedOccurrence().getType().getTypeTitle();
  }

  /**
   * Get the correct value for the {@code Location} column. Currently it shows {@code File path:line number}.
   *
   * @return the correct location string to display in the {@code Location} column
   */
  @Override
  public final String getLocationDisplayText() {
    return IssueUtils.getLocationDisplayText(this.getMainEventOrFirstOccurrenceFilePath(), this.getIssueLineNumber());
  }

}
