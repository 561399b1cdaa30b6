/*
 * Wraps an analysis issue that carries a component result as a view model for the open-source
 * analysis tab. The constructor passes the shared issue fields to the superclass. It then turns
 * each nested list of the raw component (policy violations, security vulnerabilities, licenses,
 * occurrences) into an immutable list of wrapper objects, once. Getters either return these lists
 * or read straight from the raw component. All location text comes from the first occurrence. A
 * load error is reported as null when absent, and as a -1 occurrence count in one case.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.NotificationMessage;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.utils.DomainUtils;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Every field is final and set in the constructor, so each instance is a fixed snapshot of the
 * issue it was built from.
 */
public class Component extends AbstractIssue implements SCAIssue, Model, IssueDetailsInfoProvider {
    private final com.solnotix.controller.v1.services.analysis.Component component;
    private final List<PolicyViolation> policyViolations;
    private final List<SecurityVulnerability> securityVulnerabilities;
    private final List<License> licenses;
    private final List<ComponentOccurrence> componentOccurrences;
    /**
     * Kept whole, because load-error details are read from the issue rather than from the
     * component.
     */
    private final com.solnotix.controller.v1.services.analysis.Issue issue;

    public Component(final com.solnotix.controller.v1.services.analysis.Issue issue) {
        super(issue.getComponent().getId().getId(),
                issue.getComponent().getComponentSeverity(),
                DomainUtils.toDisplayText(issue.getTool().getToolDomain()),
                Domain.fromToolDomainType(issue.getTool().getToolDomain()),
                issue.getSource(),
                issue.getFirstDetected(),
                issue.getLastDetected(),
                issue.getDismissedOn(),
                SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS);

        this.issue = issue;

        component = issue.getComponent();

        // Each wrapper list keeps the order of the raw list, so index 0 of the occurrences is the
        // same first occurrence the raw component lists.
        ImmutableList.Builder<PolicyViolation> policyViolationBuilder = ImmutableList.<PolicyViolation>builder();
        for (com.solnotix.controller.v1.services.analysis.PolicyViolation policyViolation : component.getPolicyViolationsList()) {
            policyViolationBuilder.add(new PolicyViolation(policyViolation));
        }
        policyViolations = policyViolationBuilder.build();

        ImmutableList.Builder<SecurityVulnerability>
                securityVulnerabilityBuilder = ImmutableList.<SecurityVulnerability>builder();
        for (com.solnotix.controller.v1.services.analysis.SecurityVulnerability vulnerability
                : component.getSecurityVulnerabilitiesList()) {
            securityVulnerabilityBuilder.add(new SecurityVulnerability(vulnerability));
        }
        securityVulnerabilities = securityVulnerabilityBuilder.build();

        ImmutableList.Builder<License> licenseBuilder = ImmutableList.<License>builder();
        for (com.solnotix.controller.v1.services.analysis.Component.License license : component.getLicensesList()) {
            licenseBuilder.add(new License(license));
        }
        licenses = licenseBuilder.build();

        ImmutableList.Builder<ComponentOccurrence> componentOccurrencesBuilder =
                ImmutableList.<ComponentOccurrence>builder();
        for (com.solnotix.controller.v1.services.analysis.Component.ComponentOccurrence componentOccurrence
                        : component.getOccurrencesList()) {
            componentOccurrencesBuilder.add(new ComponentOccurrence(componentOccurrence));
        }
        componentOccurrences = componentOccurrencesBuilder.build();
    }

    public String getDescription() {
        return component.getDescription();
    }

    public String getVersion() { return component.getVersion(); }

    public String getName() { return component.getName(); }

    public List<SecurityVulnerability> getSecurityVulnerabilities() {
        return securityVulnerabilities;
    }

    public List<PolicyViolation> GetPolicyViolations() {
        return policyViolations;
    }

    public List<License> getLicenses() {
        return licenses;
    }

    /**
     * Reads the count from the raw component rather than taking the size of the wrapped list.
     */
    public int getSecurityVulnerabilitiesCount() {
        return component.getSecurityVulnerabilitiesCount();
    }

    public int GetPolicyViolationsCount() {
        return component.getPolicyViolationsCount();
    }

    @Override
    public String getTypeDisplayText() {
        // replaceAll takes a regex, but this pattern has no special characters, so it removes
        // every literal "Component: ", e.g. "Component: log4j" becomes "log4j".
        return component.getDescription().replaceAll("Component: ", "");
    }

    @Override
    public String getMainEventOrFirstOccurrenceFilePath() {
        // An issue with no occurrences has no location, so an empty string is returned instead of
        // indexing into an empty list.
        if (getOccurrences().isEmpty()) {
            return "";
        }
        return getOccurrences().get(0).getFilePath();
    }

    @Override
    public String getLocationDisplayText() {
        if (getOccurrences().isEmpty()) {
            return "";
        }
        ComponentOccurrence occurrence = getOccurrences().get(0);
        if (StringUtils.isNotEmpty(occurrence.getFilePath())) {
            // Shows only the last path segment after an ellipsis, e.g. "/a/b/pom.xml" becomes
            // ".../pom.xml" on a system whose separator is "/".
            return "..." + File.separator + new File(getOccurrences().get(0).getFilePath()).getName();
        }

        return "";
    }

    @Override
    public String getIssueFilePathWithLineNo() {
        return getMainEventOrFirstOccurrenceFilePath();
    }

    public int getOccurrencesCount() {
        // When the raw count is exactly 1 and a load error is present, -1 is returned in place of
        // 1; any other count is returned unchanged, even when an error exists.
        if (component.getOccurrencesCount() == 1 && getErrorLoadingDetails() != null) {
            return -1;
        }
        return component.getOccurrencesCount();
    }

    public List<ComponentOccurrence> getOccurrences() {
        return componentOccurrences;
    }

    public NotificationMessage getErrorLoadingDetails() {
        NotificationMessage errorLoadingDetails =  issue.getErrorLoadingDetails();
        // An unset message field reads as the default instance, so that case is reported as no
        // error (null).
        if(Objects.equals(errorLoadingDetails, NotificationMessage.getDefaultInstance())) {
            return null;
        }
        return errorLoadingDetails;
    }

}
