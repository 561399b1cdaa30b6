/*
 * Builds the detail view of a remote issue from two controller responses: the general details and
 * the event information. Additional fields are first gathered into a map keyed by field id. That
 * map then supplies the local effect, description and remediation text for every code occurrence,
 * so it must exist before occurrences are converted. Nested data groups are converted recursively,
 * and upgrade guidance is taken from the component remediation when present.
 */
package com.solnotix.core.models.issues.factories;

import com.solnotix.controller.v1.services.analysis.Component;
import com.solnotix.controller.v1.services.issues.ContributingIssueDetail;
import com.solnotix.controller.v1.services.issues.GetIssueDetailsResponse;
import com.solnotix.controller.v1.services.issues.GetIssueEventInformationResponse;
import com.solnotix.core.issues.models.RemoteIssueDetails;
import com.solnotix.core.models.issues.CodeIssueType;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.solnotix.core.models.issues.IssueImpact;
import com.solnotix.core.models.issues.OccurrenceDetails;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.RemoteSASTIssueWrapper;
import com.solnotix.core.utils.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Converts the issue details got from the controller to the internal representation {@link RemoteIssueDetails}.
 */
public class RemoteDetailsFactory {

    /**
     * Field ids looked up in the additional-fields map; a missing id falls back to the empty
     * StringDetail and its value.
     */
    private static final String LOCAL_EFFECT_ID = "local-effect";
    private static final String DESCRIPTION_ID = "description";
    private static final String TYPE_DESCRIPTION_ID = "issue-type-description";
    private static final String TYPE_REMEDIATION_ID = "issue-type-remediation";

    public static RemoteIssueDetails convert(
            GetIssueDetailsResponse generalDetailsResponse,
            GetIssueEventInformationResponse occurrencesResponse,
            RemoteIssue issue) {
        // The link stays an empty string when the response has no server link.
        String issueLink = "";
        if (generalDetailsResponse.getServerLink() != null) {
            issueLink = generalDetailsResponse.getServerLink().getLinkUrl();
        }
        LinkedHashMap<String, RemoteIssueDetails.StringDetail> stringFields = getAdditionalFieldsToMap(generalDetailsResponse.getAdditionalFieldsList());
        List<RemoteIssueDetails.DataGroup> dataGroups = covertDataGroups(generalDetailsResponse.getAdditionalDataGroupsList());
        // Occurrence conversion reads stringFields, so this call must follow
        // getAdditionalFieldsToMap.
        List<CodeOccurrence> occurrences = convertOccurrences(stringFields, occurrencesResponse, issue);
        RemoteIssueDetails.UpgradeGuidance shortTermUpgradeGuidance = null;
        RemoteIssueDetails.UpgradeGuidance longTermUpgradeGuidance = null;
        // Short-term guidance comes from the suggested upgrade and long-term guidance from the
        // latest version; each stays null when the remediation lacks that option.
        if (generalDetailsResponse.getRemediation() != null) {
            Component.Remediation remediation = generalDetailsResponse.getRemediation();
            if (remediation.hasSuggestedUpgrade()) {
                shortTermUpgradeGuidance = converToUpgradeGuidance(remediation.getSuggestedUpgrade());
            }
            if (remediation.hasLatest()) {
                longTermUpgradeGuidance = converToUpgradeGuidance(remediation.getLatest());
            }
        }
        // Severity reaches IssueImpact.fromString as its enum constant name, and the scan
        // timestamp is converted to a local date-time.
        return new RemoteIssueDetails(
                IssueImpact.fromString(generalDetailsResponse.getSeverity().name()),
                generalDetailsResponse.getIssueType(),
                false,
                generalDetailsResponse.getScanTool(),
                TimeUtils.timestampToLocalDateTime(generalDetailsResponse.getScanDate()),
                generalDetailsResponse.getId().getExternalId(),
                issueLink,
                generalDetailsResponse.getRelationshipsList(),
                stringFields,
                occurrencesResponse.getSectionHeader(),
                occurrences,
                shortTermUpgradeGuidance,
                longTermUpgradeGuidance,
                generalDetailsResponse.getPolicyViolationsList(),
                dataGroups
        );
    }

    private static List<RemoteIssueDetails.DataGroup> covertDataGroups(List<GetIssueDetailsResponse.DataGroup> dataGroups) {
        return dataGroups.stream().map(RemoteDetailsFactory::convertDataGroup).toList();
    }

    /**
     * Converts one group and, through covertDataGroups on its children, the whole subtree below
     * it; a group without children gets an empty child list. Its detail rows are built without a
     * data type, unlike those from getAdditionalFieldsToMap.
     */
    public static RemoteIssueDetails.DataGroup convertDataGroup(GetIssueDetailsResponse.DataGroup dataGroup) {
        List<RemoteIssueDetails.StringDetail> details = dataGroup.getDataList().stream()
                .map(data -> new RemoteIssueDetails.StringDetail(data.getId(), data.getHumanReadableLabelText(), data.getValue(), data.getLinkUrl()))
                .toList();
        return new RemoteIssueDetails.DataGroup(
                dataGroup.getId(),
                dataGroup.getDisplayName(),
                details,
                covertDataGroups(dataGroup.getChildrenList()),
                dataGroup.getCanCollapse(),
                dataGroup.getExpandedByDefault(),
                IssueImpact.fromString(dataGroup.getSeverity().name()));
    }

    private static List<CodeOccurrence> convertOccurrences(
        LinkedHashMap<String, RemoteIssueDetails.StringDetail> stringFields,
        GetIssueEventInformationResponse occurrencesResponse,
        RemoteIssue issue
    ) {
        List<CodeOccurrence> occurrences = new ArrayList<>();
        // A single wrapper around the remote issue is shared by all occurrences, and it receives
        // the occurrences list before that list is filled.
        RemoteSASTIssueWrapper remoteSASTIssueWrapper = new RemoteSASTIssueWrapper(issue, occurrences);
        for (ContributingIssueDetail occurrence : occurrencesResponse.getDetailsList()) {
            // Every occurrence gets an equal type built from issue-level fields; name and category
            // are empty strings and there are no external links.
            CodeIssueType type = new CodeIssueType(
                    stringFields.getOrDefault(LOCAL_EFFECT_ID, RemoteIssueDetails.StringDetail.getEmpty()).getValue(),
                    issue.getTypeDisplayText(),
                    getDescription(stringFields),
                    "",
                    "",
                    new ArrayList<>());

            OccurrenceDetails occurrenceDetails = createOccurrenceDetails(occurrence);
            // An occurrence is treated as single-line when its location has no range; file
            // existence comes from the server's pathFound flag rather than a local check.
            occurrences.add(CodeOccurrenceFactory.createRemoteOccurrence(
                    remoteSASTIssueWrapper,
                    occurrence.getLocation().getPath(),
                    occurrence.getLocation().getLinenumber(),
                    stringFields.getOrDefault(TYPE_REMEDIATION_ID, RemoteIssueDetails.StringDetail.getEmpty()).getValue(),
                    type,
                    occurrence.getEventsList(),
                    occurrence.getLocation().hasRange() == false,
                    occurrence.getLocation().getPathFound(),
                    occurrenceDetails
            ));
        }
        return occurrences;
    }

    private static OccurrenceDetails createOccurrenceDetails(ContributingIssueDetail occurrence) {
        return new OccurrenceDetails(
                occurrence.getDetailsTitle(),
                occurrence.getCwe(),
                occurrence.getCvesList(),
                getAdditionalFieldsToMap(occurrence.getMetadataList())
        );
    }

    /**
     * Prefers a non-empty issue-type description, then the plain description, then the empty
     * detail's value. For example, an issue-type-description entry with an empty value falls
     * through to the description field.
     */
    private static String getDescription(LinkedHashMap<String, RemoteIssueDetails.StringDetail> stringFields) {
        if (stringFields.containsKey(TYPE_DESCRIPTION_ID) && !stringFields.get(TYPE_DESCRIPTION_ID).getValue().isEmpty()) {
            return stringFields.get(TYPE_DESCRIPTION_ID).getValue();
        }
        return stringFields.getOrDefault(DESCRIPTION_ID, RemoteIssueDetails.StringDetail.getEmpty()).getValue();
    }

    /**
     * Keeps fields in the order received; when an id repeats, putIfAbsent keeps the first entry
     * and drops the later ones.
     */
    private static LinkedHashMap<String, RemoteIssueDetails.StringDetail> getAdditionalFieldsToMap(List<GetIssueDetailsResponse.Data> dataList) {
        LinkedHashMap<String, RemoteIssueDetails.StringDetail> detailsMap = new LinkedHashMap<>();
        for (GetIssueDetailsResponse.Data field : dataList) {
            detailsMap.putIfAbsent(field.getId(), new RemoteIssueDetails.StringDetail(
                    field.getId(),
                    field.getHumanReadableLabelText(),
                    field.getValue(),
                    field.getLinkUrl(),
                    RemoteIssueDetails.StringDetail.Type.fromDataType(field.getType())));
        }
        return detailsMap;
    }

    /**
     * Copies one upgrade option's target version and its vulnerability counts for the five
     * severity levels, from critical down to info.
     */
    private static RemoteIssueDetails.UpgradeGuidance converToUpgradeGuidance(Component.Remediation.UpgradeOption suggestedUpgrade) {
        return new RemoteIssueDetails.UpgradeGuidance(
                suggestedUpgrade.getVersion(),
                suggestedUpgrade.getCriticalVulnCount(),
                suggestedUpgrade.getHighVulnCount(),
                suggestedUpgrade.getMediumVulnCount(),
                suggestedUpgrade.getLowVulnCount(),
                suggestedUpgrade.getInfoVulnCount()
        );
    }
}
