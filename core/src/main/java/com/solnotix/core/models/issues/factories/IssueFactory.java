/*
 * Turns a local-scan issue from the controller into a model issue chosen by tool type, and wraps
 * remote issue list items. Coverity and Sigma issues become SAST issues whose occurrences are
 * built through CodeOccurrenceFactory. Black Duck issues become a Component, and any other tool
 * type raises UnsupportedOperationException. For SAST issues the occurrence list is given to the
 * issue first and filled afterwards, because each occurrence needs the issue it belongs to.
 */
package com.solnotix.core.models.issues.factories;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.Occurrence;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.core.models.issues.CodeIssueType;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.solnotix.core.models.issues.Component;
import com.solnotix.core.models.issues.CoverityIssue;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.issues.SigmaIssue;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Converts a {@link com.solnotix.controller.v1.services.analysis.Issue} received from the controller into an {@link Issue}.
 */
public class IssueFactory {

    @NotNull
    public static Issue create(com.solnotix.controller.v1.services.analysis.Issue issue) {
        // Tool type is tested in the order Coverity, Sigma, Black Duck; each test is a single enum
        // comparison, so at most one branch matches.
        if (isCoverityIssue(issue)) {
            List<CodeOccurrence> occurrences = new ArrayList<>();
            CoverityIssue coverityIssue = new CoverityIssue(issue, occurrences);
            return createSASTIssue(issue, coverityIssue, occurrences);
        } else if (isSigmaIssue(issue)) {
            List<CodeOccurrence> occurrences = new ArrayList<>();
            SigmaIssue sigmaIssue = new SigmaIssue(issue, occurrences);
            return createSASTIssue(issue, sigmaIssue, occurrences);
        } else if (isBlackDuckIssue(issue)) {
            return new Component(issue);
        }
        throw new UnsupportedOperationException("Cannot handle local scan issues that are not SAST or SCA.");
    }

    /**
     * For both Coverity and Sigma issues, occurrences are read from the issue's Coverity section,
     * and each is paired with a CodeIssueType copied field by field from the occurrence's type.
     */
    private static Issue createSASTIssue(com.solnotix.controller.v1.services.analysis.Issue issue, SASTIssue createdIssue, List<CodeOccurrence> occurrences) {
        for (Occurrence occurrence : issue.getCoverity().getOccurrencesList()) {
            Occurrence.Type protoType = occurrence.getType();
            CodeIssueType type = new CodeIssueType(
                    protoType.getLocalEffect(),
                    protoType.getType(),
                    protoType.getDescription(),
                    protoType.getName(),
                    protoType.getCategory(),
                    protoType.getExternalLinksList());
            // Event shape depends on the issue class: events of a CoverityIssue are built as
            // single-line events, and those of any other SAST issue as multi-line events with
            // ranges.
            occurrences.add(CodeOccurrenceFactory.createLocalOccurrence(
                createdIssue,
                occurrence.getFilePath(),
                occurrence.getLineNumber(),
                occurrence.getRemediationAdvice(),
                type,
                occurrence.getEventsList(),
                createdIssue instanceof CoverityIssue
            ));
        }
        return createdIssue;
    }

    private static LicensedToolsConfig.Type getToolType(com.solnotix.controller.v1.services.analysis.Issue issue) {
        return issue.getTool().getType();
    }

    private static boolean isBlackDuckIssue(com.solnotix.controller.v1.services.analysis.Issue issue) {
        if (getToolType(issue) == LicensedToolsConfig.Type.Blackduck) {
            return true;
        }
        return false;
    }

    private static boolean isCoverityIssue(com.solnotix.controller.v1.services.analysis.Issue issue) {
        if (getToolType(issue) == LicensedToolsConfig.Type.Coverity) { return true; }
        return false;
    }

    private static boolean isSigmaIssue(com.solnotix.controller.v1.services.analysis.Issue issue) {
        if (getToolType(issue) == LicensedToolsConfig.Type.Sigma) { return true; }
        return false;
    }

    /**
     * Remote list items need no conversion here; the item, its source configuration, the tab and
     * the config source go straight to RemoteIssue.
     */
    public static RemoteIssue create(IssueListItem item,
                                     ConfiguredSource configuredSource,
                                     SolnoTixIssuesTab tab,
                                     ConfigSource configSource) {
        return new RemoteIssue(item, configuredSource, tab, configSource);
    }
}
