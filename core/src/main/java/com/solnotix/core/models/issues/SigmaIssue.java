/*
 * Builds a SAST issue from a controller analysis issue. Id, severity and external id come from its
 * Coverity part and the domain from its tool part, while the tab is fixed to code analysis.
 * Equality and hashing rest on the issue id only.
 */
package com.solnotix.core.models.issues;

import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.utils.DomainUtils;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A code analysis issue found by a Sigma scan. Its data and occurrences come in the same payload as
 * Coverity issues.
 */
public class SigmaIssue extends AbstractSASTIssue implements Model {
    private final int hashCode;

    public SigmaIssue(final com.solnotix.controller.v1.services.analysis.Issue issue, final List<CodeOccurrence> occurrences) {
        super(issue.getCoverity().getIssueId(),
                issue.getCoverity().getSeverity(),
                DomainUtils.toDisplayText(issue.getTool().getToolDomain()),
                Domain.fromToolDomainType(issue.getTool().getToolDomain()),
                issue.getSource(),
                issue.getFirstDetected(),
                issue.getLastDetected(),
                issue.getDismissedOn(),
                SolnoTixIssuesTab.CODE_ANALYSIS,
                issue.getCoverity().getExternalIssueId(),
                occurrences);
        // The hash is computed once from the id, which matches equals. A null id hashes to 0, and
        // two null ids are equal under StringUtils.equals, so the contract still holds.
        hashCode = Objects.hashCode(getIssueId());
    }

    @Override
    public int getIssueLineNumber() {
        // Reads the line of the occurrence that the superclass reports as selected.
        return getSelectedOccurrence().getLineNumber();
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity is the issue id alone, as for CoverityIssue.
        return obj instanceof SigmaIssue && StringUtils.equals(getIssueId(), ((SigmaIssue) obj).getIssueId());
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
