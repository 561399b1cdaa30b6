/*
 * Models a static-analysis issue from one tool, built from the raw issue plus its list of code
 * occurrences. Shared fields go to the SAST superclass under the code-analysis tab. Identity is
 * the issue id only: equals compares ids, and hashCode is cached from the id. areEqual instead
 * compares displayed state, including occurrence lines and selection. External-link lookups search
 * the link list of an occurrence's type by link type.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.ExternalLink;
import com.solnotix.controller.services.analysis.Course;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.utils.DomainUtils;
import com.solnotix.core.utils.UrlUtils;
import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class CoverityIssue extends AbstractSASTIssue implements Model, IssueDetailsInfoProvider {
    private final int hashCode;
    /**
     * Returned only as a fresh copy, so callers cannot change this list through getCourses.
     */
    private final List<Course> courses;

    public CoverityIssue(final com.solnotix.controller.v1.services.analysis.Issue issue, final List<CodeOccurrence> occurrences) {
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
        courses = issue.getCoverity().getCoursesList();
        // The hash is fixed at construction from the issue id, matching equals.
        hashCode = Objects.hashCode(getIssueId());
    }

    @Override
    public int getIssueLineNumber() {
        return getSelectedOccurrence().getLineNumber();
    }

    public String getCweDisplay() {
        // Looks up the "CWE" link on whichever occurrence is currently selected, so the result
        // changes as the selection changes.
        return getExternalUrlDisplay("CWE", getSelectedOccurrence());
    }

    public String getExternalUrlDisplay(final String linkType, final CodeOccurrence o) {
        // AtomicReference serves as a mutable holder the lambda can write to. The result stays
        // empty unless a URL can be built and a matching link exists.
        AtomicReference<String> displayText = new AtomicReference<>("");
        Optional<URL> externalUrl = getExternalUrl(linkType, o);
        if (externalUrl.isPresent()) {
            getExternalLink(linkType, o).ifPresent(externalLink -> displayText.set(externalLink.getDisplayText()));
        }
        return displayText.get();
    }

    public Optional<URL> getCweUrl() {
        return getExternalUrl("CWE", getSelectedOccurrence());
    }

    public Optional<URL> getExternalUrl(final String linkType, final CodeOccurrence o) {
        AtomicReference<String> url = new AtomicReference<>("");
        // When no link of this type exists, the empty default string is what is handed to
        // UrlUtils.createUrl.
        getExternalLink(linkType, o).ifPresent(externalLink -> url.set(externalLink.getUrl()));
        return UrlUtils.createUrl(url.get());
    }

    public List<Course> getCourses() {
        return ImmutableList.copyOf(courses);
    }

    private Optional<ExternalLink> getExternalLink(final String linkType, final CodeOccurrence o) {
        // Returns the first link whose type matches, ignoring case, so "cwe" matches "CWE". Later
        // duplicates are ignored.
        for (ExternalLink link : o.getType().getExternalLinksList()) {
            if (StringUtils.equalsIgnoreCase(link.getLinkType(), linkType)) {
                return Optional.of(link);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof CoverityIssue)) {
            return false;
        }

        CoverityIssue otherIssue = (CoverityIssue) obj;
        // Two issues are equal when their issue ids match, whatever their occurrences or
        // selection, which keeps equals consistent with the cached hash.
        return StringUtils.equals(getIssueId(), otherIssue.getIssueId());
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean areEqual(final Issue other) {
        if (!super.areEqual(other)) {
            return false;
        }

        CoverityIssue otherCoverity = (CoverityIssue)other;

        // The occurrence lists are compared in order by size and then by line number at each
        // index. Other occurrence fields are not compared.
        final List<CodeOccurrence> localOccurrences = getOccurrences();
        final List<CodeOccurrence> otherOccurrences = otherCoverity.getOccurrences();
        if (getOccurrences().size() != otherOccurrences.size()) {
            return false;
        }

        for (int i = 0; i < localOccurrences.size(); ++i) {
            CodeOccurrence localOcc = localOccurrences.get(i);
            CodeOccurrence otherOcc = otherOccurrences.get(i);
            if (localOcc.getLineNumber() != otherOcc.getLineNumber()) {
                return false;
            }
        }

        // Different current or previous selections, or a different on-disk state of the location,
        // also make the issues unequal, even with the same id.
        if (selectedOccurrenceIndex != otherCoverity.getSelectedOccurrenceIndex()) {
            return false;
        }

        if (previouslySelectedOccurrenceIndex != otherCoverity.getPreviouslySelectedOccurrenceIndex()) {
            return false;
        }

        if (locationExistsOnDisk() != otherCoverity.locationExistsOnDisk()) {
            return false;
        }

        return true;
    }
}
