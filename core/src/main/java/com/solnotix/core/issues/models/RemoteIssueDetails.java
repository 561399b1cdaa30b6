/*
 * View model for one remote issue: severity, title, dismissal, detecting tool, scan date, id and
 * URL, relationships, ordered string fields, code occurrences, upgrade guidance, policy violations
 * and nested data groups. The only state that changes after construction is the occurrence
 * selection. The constructor selects the first occurrence, and setSelectedOccurrence keeps the
 * prior choice in previouslySelectedOccurrence. getEvents, isSCAIssue and getMainEvent all read
 * the current selection, so their results change after a new selection. The nested StringDetail,
 * DataGroup and UpgradeGuidance types carry labelled values, a tree of groups, and per-version
 * vulnerability counts.
 */
package com.solnotix.core.issues.models;

import com.solnotix.controller.services.analysis.Event;
import com.solnotix.controller.v1.services.issues.GetIssueDetailsResponse;
import com.solnotix.controller.v1.services.issues.Relationship;
import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.solnotix.core.models.issues.IssueImpact;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.utils.UrlUtils;
import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class RemoteIssueDetails implements Model {
    private final IssueImpact severity;
    private final String title;
    private final boolean isDismissed;
    private final String detectedBy;
    private final LocalDateTime scanDate;
    private final String issueId;
    private final String issueUrl;
    private final List<Relationship> relationships;
    private final List<CodeOccurrence> occurrences;
    private final String occurrencesSectionHeader;
    /**
     * A LinkedHashMap keeps the entries in the order the caller inserted them, and getStringFields
     * hands back that same ordered map.
     */
    private final LinkedHashMap<String, StringDetail> stringFields;
    private CodeOccurrence selectedOccurrence;
    /**
     * Null until the first call to setSelectedOccurrence.
     */
    private CodeOccurrence previouslySelectedOccurrence;
    private final UpgradeGuidance shortTermUpgradeGuidance;
    private final UpgradeGuidance longTermUpgradeGuidance;
    private final List<String> policyViolations;
    private final List<DataGroup> additionalDataGroups;

    public enum UpgradeRecommendation {
        SHORT_TERM, LONG_TERM
    }

    public static class StringDetail {
        private final String id;
        private final String label;
        private final String value;
        private final String url;
        private final Type type;

        public enum Type {
            Unspecified,
            DirectDependency,
            TransitiveDependency;

            /**
             * Return the corresponding StringDetail.Type given a GetIssueDetailsResponse.Data.Type value
             */
            public static Type fromDataType(GetIssueDetailsResponse.Data.Type type) {
                // Only the two dependency kinds map by name. Every other response type becomes
                // Unspecified.
                switch (type) {
                    case DirectDependency:
                        return DirectDependency;
                    case TransitiveDependency:
                        return TransitiveDependency;
                    default:
                        return Unspecified;
                }
            }
        }

        public static StringDetail getEmpty() {
            // Builds a new instance on each call, with id "empty", blank label, value and url, and
            // type Unspecified.
            return new StringDetail("empty", "", "", "");
        }

        public StringDetail(String id, String label, String value, String url) {
            // Callers that give no type get Unspecified.
            this(id, label, value, url, Type.Unspecified);
        }

        public StringDetail(String id, String label, String value, String url, Type type) {
            this.id = id;
            this.label = label;
            this.value = value;
            this.url = url;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getUrl() {
            return url;
        }

        public Optional<URL> getUrlObject() {
            // Parses the raw url string through UrlUtils.createUrl. getUrl still returns the
            // unparsed string.
            return UrlUtils.createUrl(url);
        }

        public Type getType() {
            return type;
        }
    }

    public RemoteIssueDetails(
        IssueImpact severity,
        String title,
        boolean isDismissed,
        String detectedBy,
        LocalDateTime scanDate,
        String issueId,
        String issueUrl,
        List<Relationship> relationships,
        LinkedHashMap<String, StringDetail> stringFields,
        String occurrencesSectionHeader,
        List<CodeOccurrence> occurrences,
        UpgradeGuidance shortTermUpgradeGuidance,
        UpgradeGuidance longTermUpgradeGuidance,
        List<String> policyViolations,
        List<DataGroup> additionalDataGroups
    ) {
        this.severity = severity;
        this.title = title;
        this.isDismissed = isDismissed;
        // The tool name is normalised once at construction, so getDetectedBy returns the display
        // form rather than the raw id.
        this.detectedBy = sanitizeSynToolNames(detectedBy);
        this.scanDate = scanDate;
        this.issueId = issueId;
        this.issueUrl = issueUrl;
        this.relationships = relationships;
        this.stringFields = stringFields;
        this.occurrencesSectionHeader = occurrencesSectionHeader;
        this.occurrences = occurrences;
        this.shortTermUpgradeGuidance = shortTermUpgradeGuidance;
        this.longTermUpgradeGuidance = longTermUpgradeGuidance;
        this.policyViolations = policyViolations;
        this.additionalDataGroups = additionalDataGroups;

        // occurrences must be non-null because isEmpty is called on it. With one or more entries,
        // the first becomes the initial selection.
        if (!occurrences.isEmpty()) {
            this.selectedOccurrence = occurrences.get(0);
        }
    }

    @Nullable
    public CodeOccurrence getSelectedOccurrence() {
        return selectedOccurrence;
    }

    public void setSelectedOccurrence(CodeOccurrence occurrence) {
        // The old selection must be saved before it is overwritten. For example, with A selected
        // by the constructor, selecting B gives previous A and selected B, and then selecting C
        // gives previous B.
        this.previouslySelectedOccurrence = this.selectedOccurrence;
        this.selectedOccurrence = occurrence;
    }

    public CodeOccurrence getPreviouslySelectedOccurrence() {
        return this.previouslySelectedOccurrence;
    }

    public List<CodeOccurrence> getOccurrences() {
        return this.occurrences;
    }

    public String getOccurrencesSectionHeader() {
        return this.occurrencesSectionHeader;
    }

    public String getIssueId() {
        return this.issueId;
    }

    public List<Relationship> getRelationships() {
        return this.relationships;
    }

    public boolean getDismissedStatus() {
        return this.isDismissed;
    }

    public String getIssueUrl() {
        return this.issueUrl;
    }

    public IssueImpact getSeverity() {
        return this.severity;
    }

    public String getTitle() {
        return this.title;
    }

    public LinkedHashMap<String, StringDetail> getStringFields() {
        return this.stringFields;
    }

    public String getDetectedBy() {
        return this.detectedBy;
    }

    public LocalDateTime getScanDate() {
        return this.scanDate;
    }

    @Nullable
    public UpgradeGuidance getShortTermUpgradeGuidance() {
        return shortTermUpgradeGuidance;
    }

    @Nullable
    public UpgradeGuidance getLongTermUpgradeGuidance() {
        return longTermUpgradeGuidance;
    }

    public List<CodeEvent> getEvents() {
        // Returns an empty list when nothing is selected, so isSCAIssue can test isEmpty safely.
        return (getSelectedOccurrence() == null) ? Collections.emptyList() : getSelectedOccurrence().getEventsList();
    }

    public boolean isSCAIssue() {
        // The issue counts as a dependency issue only when the last event of the selected
        // occurrence is a direct or transitive dependency event.
        if (getEvents().isEmpty()) {
            return false;
        }

        CodeEvent lastEvent = getEvents().get(getEvents().size() -1);
        return ((lastEvent.getEventType() == Event.Type.DirectDependency)
                || (lastEvent.getEventType() == Event.Type.TransitiveDependency));
    }

    public CodeEvent getMainEvent() {
        if (selectedOccurrence == null || selectedOccurrence.getEventsList().isEmpty()) {
            return null;
        } else if (isSCAIssue()) {
            ImmutableList<CodeEvent> events = selectedOccurrence.getEventsList();
            // For dependency issues the second event is returned instead of the occurrence's own
            // main event. For events [E0, E1, E2] with E2 a TransitiveDependency, the result is
            // E1.
            return events.get(1);
        } else {
            // For any other issue, the choice of main event is left to the selected occurrence
            // itself.
            return selectedOccurrence.getMainEvent();
        }
    }

    public List<String> getPolicyViolations() {
        return this.policyViolations;
    }

    public List<DataGroup> getAdditionalDataGroups() {
        return this.additionalDataGroups;
    }

    /**
     * Exact, case-sensitive matches on two lowercase tool ids are replaced by display names. Any
     * other value, including null, passes through unchanged.
     */
    private String sanitizeSynToolNames(String detectedByString) {
        if("black-duck".equals(detectedByString)) {
            return "Black Duck SCA";
        } else if("coverity".equals(detectedByString)) {
            return "Coverity";
        }
        return detectedByString;
    }

    /**
     * A node in a tree of detail groups. children holds nested groups, and canCollapse and
     * expandedByDefault are display flags stored as given.
     */
    public static class DataGroup {
        private final String id;
        private final String displayName;
        private final List<StringDetail> details;
        private final List<DataGroup> children;
        private final boolean canCollapse;
        private final boolean expandedByDefault;
        private final IssueImpact severity;

        public DataGroup(
            String id,
            String displayName,
            List<StringDetail> details,
            List<DataGroup> children,
            boolean canCollapse,
            boolean expandedByDefault,
            IssueImpact severity
        ) {
            this.id = id;
            this.displayName = displayName;
            this.details = details;
            this.children = children;
            this.canCollapse = canCollapse;
            this.expandedByDefault = expandedByDefault;
            this.severity = severity;
        }

        public String getId() {
            return this.id;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public List<StringDetail> getDetails() {
            return this.details;
        }

        public List<DataGroup> getChildren() {
            return this.children;
        }

        public boolean isCanCollapse() {
            return this.canCollapse;
        }

        public boolean isExpandedByDefault() {
            return this.expandedByDefault;
        }

        public IssueImpact getSeverity() {
            return severity;
        }
    }

    /**
     * A suggested target version with its vulnerability count for each of five severity levels,
     * stored as given.
     */
    public static class UpgradeGuidance {

        private final String version;
        private final int criticalVulnerabilityCount;
        private final int highVulnerabilityCount;
        private final int mediumVulnerabilityCount;
        private final int lowVulnerabilityCount;
        private final int infoVulnerabilityCount;

        public UpgradeGuidance(String version, int criticalVulnCount, int highVulnCount, int mediumVulnCount,
                               int lowVulnCount, int infoVulnCount) {
            this.version = version;
            this.criticalVulnerabilityCount = criticalVulnCount;
            this.highVulnerabilityCount = highVulnCount;
            this.mediumVulnerabilityCount = mediumVulnCount;
            this.lowVulnerabilityCount = lowVulnCount;
            this.infoVulnerabilityCount = infoVulnCount;
        }

        public String getVersion() {
            return this.version;
        }

        public int getCriticalVulnerabilityCount() {
            return this.criticalVulnerabilityCount;
        }

        public int getHighVulnerabilityCount() {
            return this.highVulnerabilityCount;
        }

        public int getMediumVulnerabilityCount() {
            return this.mediumVulnerabilityCount;
        }

        public int getLowVulnerabilityCount() {
            return this.lowVulnerabilityCount;
        }

        public int getInfoVulnerabilityCount() {
            return this.infoVulnerabilityCount;
        }
    }
}
