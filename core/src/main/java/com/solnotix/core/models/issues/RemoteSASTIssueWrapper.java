/*
 * Presents a remote issue through the SAST issue interface. Occurrence-specific answers
 * (description, events, line number, presence on disk) come from whichever occurrence the issue's
 * details mark as selected. Positions are looked up in the occurrence list passed in, and
 * everything else is forwarded to the wrapped issue unchanged. Selecting writes into the details,
 * so details must be set on the issue before any selection sticks.
 */
package com.solnotix.core.models.issues;

import com.solnotix.core.issues.models.RemoteIssueDetails;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Shows a remote issue as a SAST issue. Issue data comes from the remote issue, and the occurrence
 * selection is kept in its details, so every wrapper of the same issue sees the same selection.
 * Without details, nothing is selected.
 */
public class RemoteSASTIssueWrapper implements SASTIssue {
    private final RemoteIssue issue;
    /**
     * Shared with whoever built the wrapper; the indices returned here refer to its current
     * contents.
     */
    private final List<CodeOccurrence> occurrences;

    /**
     * The list is kept by reference, so occurrences added to it later are seen here.
     */
    public RemoteSASTIssueWrapper(RemoteIssue issue, List<CodeOccurrence> occurrences) {
        this.issue = issue;
        this.occurrences = occurrences;
    }

    /**
     * Central lookup for the selection. Every method that depends on the selected occurrence goes
     * through it, so missing details read as no selection.
     */
    private CodeOccurrence getSelectedOccurrence() {
        RemoteIssueDetails details = issue.getDetails();
        return details == null ? null : details.getSelectedOccurrence();
    }

    @Override
    public String getDescription() {
        CodeOccurrence selected = getSelectedOccurrence();
        if (selected == null) {
            return "";
        }
        String localEffect = selected.getType().getLocalEffect();
        // A non-empty local effect is prefixed with one space. For example, effect "Null value"
        // and description "is dereferenced" give "Null value is dereferenced", and an empty effect
        // gives the description alone.
        return (StringUtils.isEmpty(localEffect) ? "" : localEffect + " ") + selected.getType().getDescription();
    }

    @Override
    public List<CodeOccurrence> getOccurrences() {
        // Copies into a new immutable list on each call, so callers get a snapshot that later
        // additions to the shared list do not change.
        return ImmutableList.copyOf(occurrences);
    }

    @Override
    public int getSelectedOccurrenceIndex() {
        // indexOf compares with equals. It gives -1 when the selected occurrence is not in the
        // list, and also when nothing is selected, unless the list holds a null entry.
        return occurrences.indexOf(getSelectedOccurrence());
    }

    @Override
    public CodeOccurrence getPreviouslySelectedOccurrence() {
        RemoteIssueDetails details = issue.getDetails();
        return details == null ? null : details.getPreviouslySelectedOccurrence();
    }

    @Override
    public int getPreviouslySelectedOccurrenceIndex() {
        return occurrences.indexOf(getPreviouslySelectedOccurrence());
    }

    /**
     * An index out of range is ignored.
     */
    @Override
    public void setSelectedOccurrence(int index) {
        // Example: with three occurrences, indices 0 to 2 select an occurrence, and 3 or -1 do
        // nothing.
        if (index >= 0 && index < occurrences.size()) {
            setSelectedOccurrence(occurrences.get(index));
        }
    }

    @Override
    public void setSelectedOccurrence(CodeOccurrence occurrence) {
        // Without details the call is dropped, so a selection made before details are loaded is
        // not remembered.
        if (issue.hasDetails()) {
            issue.getDetails().setSelectedOccurrence(occurrence);
        }
    }

    @Override
    public ImmutableList<CodeEvent> getEventsList() {
        CodeOccurrence selected = getSelectedOccurrence();
        return selected == null ? ImmutableList.of() : selected.getEventsList();
    }

    @Override
    public ImmutableList<CodeEvent> getPreviousOccurrenceEventsList() {
        CodeOccurrence previous = getPreviouslySelectedOccurrence();
        return previous == null ? ImmutableList.of() : previous.getEventsList();
    }

    @Override
    public CodeEvent getMainEvent() {
        // Unlike the other occurrence answers, the main event comes from the details directly, not
        // from the selected occurrence.
        return issue.hasDetails() ? issue.getDetails().getMainEvent() : null;
    }

    @Override
    public int getIssueLineNumber() {
        CodeOccurrence selected = getSelectedOccurrence();
        // Zero stands for no selection, since there is then no line to report.
        return selected == null ? 0 : selected.getLineNumber();
    }

    @Override
    public boolean locationExistsOnDisk() {
        CodeOccurrence selected = getSelectedOccurrence();
        return selected != null && selected.fileFoundOnDisk();
    }

    @NotNull
    @Override
    public String getIssueId() {
        // This and the remaining methods forward to the wrapped issue unchanged, so identity,
        // dates, domain and dismissal always match the RemoteIssue.
        return issue.getIssueId();
    }

    @Override
    public boolean isDismissed() {
        return issue.isDismissed();
    }

    @Override
    public String getTypeDisplayText() {
        return issue.getTypeDisplayText();
    }

    @Override
    public SolnoTixIssuesTab getTab() {
        return issue.getTab();
    }

    @Override
    public String getMainEventOrFirstOccurrenceFilePath() {
        return issue.getMainEventOrFirstOccurrenceFilePath();
    }

    @Override
    public LocalDateTime getFirstDetected() {
        return issue.getFirstDetected();
    }

    @Override
    public LocalDateTime getLastDetected() {
        return issue.getLastDetected();
    }

    @Override
    public com.solnotix.controller.services.analysis.Issue.Source getSource() {
        return issue.getSource();
    }

    @Override
    public LocalDateTime getDismissedOn() {
        return issue.getDismissedOn();
    }

    @Override
    public boolean areEqual(Issue other) {
        return issue.areEqual(other);
    }

    @Override
    public String getLocationDisplayText() {
        return issue.getLocationDisplayText();
    }

    @Override
    public String getImpact() {
        return issue.getImpact();
    }

    @Override
    public String getIssueFilePathWithLineNo() {
        return issue.getIssueFilePathWithLineNo();
    }

    @Override
    public Instant getDismissedOnInstant() {
        return issue.getDismissedOnInstant();
    }

    @Override
    public Instant getFirstDetectedInstant() {
        return issue.getFirstDetectedInstant();
    }

    @Override
    public Duration getCurrentFirstDetectedTimeDelta() {
        return issue.getCurrentFirstDetectedTimeDelta();
    }

    @Override
    public Duration getCurrentDismissedOnTimeDelta() {
        return issue.getCurrentDismissedOnTimeDelta();
    }

    @Override
    public String getDomainName() {
        return issue.getDomainName();
    }

    @Override
    public Domain getDomain() {
        return issue.getDomain();
    }
}
