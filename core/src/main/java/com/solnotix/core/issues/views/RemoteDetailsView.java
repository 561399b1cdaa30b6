package com.solnotix.core.issues.views;

import com.solnotix.controller.v1.services.issues.Relationship;
import com.solnotix.core.issues.models.RemoteIssueDetails;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.solnotix.core.models.issues.EventIcon;
import com.solnotix.core.models.issues.EventRemediation;
import com.solnotix.core.models.issues.IssueImpact;
import com.solnotix.core.models.issues.OccurrenceDetails;
import com.solnotix.core.models.view.View;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public interface RemoteDetailsView extends View<RemoteIssueDetails> {

    /**
     * WDC V2 Header - Icon and Issue Title
     *
     * @param header Object describing the icon
     * @param createdDate Date the issue was created
     * @param title Main title describing the issue
     * @param titleTooltip Tooltip for the main title
     * @param shareURL Issue URL to copy to the clipboard
     */
    void setHeader(IssueImpact header, String createdDate, String title, String titleTooltip, Runnable shareURL);

    /**
     * Tags and Under-Investigation tags
     *
     * @param recommendations collection of strings to add to the tag panel as tags
     * @param tags groups of tag names and URLs to add
     */
    void setStringFields(Collection<RemoteIssueDetails.StringDetail> recommendations, List<RemoteIssueDetails.DataGroup> tags);

    /**
     * WDC V2 Common fields:
     *
     * @param severity severity icon and text to show in the common fields panel
     * @param description text describing the issue
     * @param status details about the status of the remote issue
     * @param firstSeen Date first seen
     * @param lastSeen Date last seen
     * @param mouseAction the action to take when the user clicks the icon
     * @param removeUrl remove the URL field, it is added if null
     */
    void setCommonFields(IssueImpact severity, String description, List<Relationship> status, String firstSeen, String lastSeen, Consumer<Integer> mouseAction, Runnable removeUrl);

    /**
     * Sets up the actions of the occurrence panel.
     *
     * @param fireProviderGeneratedEvent Proxy for a new occurrence triggered event
     */
    void setupOccurrencePanelActions(Consumer<Integer> fireProviderGeneratedEvent, Consumer<String> openLocation, Runnable occurrenceCodeNextAction, Runnable occurrenceCodePreviousAction);

    /**
     * Shows information about an occurrence in the occurrences panel
     *
     * @param occurrenceIndex the index of the occurrence
     * @param filename filename of the occurrence
     * @param filePath path or URI to the filename
     * @param icon the icon to show next to this occurrence (can be null)
     * @param location location for this occurrence, this will also appear as a tooltip
     * @param innerCounter the inner counter for this occurrence
     * @param showNextOccurrence whether there are more occurrences
     * @param showPreviousOccurrence whether there are previous occurrences
     */
    void updateSelectedOccurrenceInfo(
            int occurrenceIndex,
            String filename,
            String filePath,
            EventIcon icon,
            String location,
            int innerCounter,
            boolean showNextOccurrence,
            boolean showPreviousOccurrence,
            boolean showReplyAndFix,
            OccurrenceDetails occurrenceDetails,
            List<EventRemediation> occurrenceRemediation);

    /**
     * Occurrence field seeing panel
     *
     * @param seenText seen field text to show in the occurrence panel
     * @param stringDetails Collection of string details to add to the occurrence details panel
     * @param fields Fields to add to the occurrence details panel
     * @param remoteIssueDetails various field collections to add to the occurrence details panel
     */
    void updateOccurrenceDetails(String seenText, Collection<RemoteIssueDetails.StringDetail> stringDetails, Collection<Relationship> fields, Collection<RemoteIssueDetails.StringDetail> remoteIssueDetails);

    /**
     * Hides the Occurrence panel that lists all the occurrences and the occurrence panel that show details
     * about the currently selected occurrence.
     */
    void hideOccurrencesPanel();

    /**
     * Sets the action to execute when a link is clicked
     * @param linkAction the action to execute when a link is clicked, will be activated with the URL of the link
     */
    void setStringFieldLinkAction(Consumer<String> linkAction);

    /**
     * Sets the action to execute when a link in the Group arrow section is clicked
     * @param linkAction the action to execute when a link is clicked, will be activated with the URL of the link
     */
    void setGroupStringFieldLinkAction(Consumer<String> linkAction);
    
    /**
     * Shows or hides the upgrade guidance sections.
     * 
     * @param showRemediation whether to show the remediation guidance text
     * @param showUpgradeGuidance whether to show the upgrade guidance text
     * @param showBreakingChanges whether to show the breaking changes text
     */
    void setUpgradeGuidanceVisibilities(boolean showRemediation, boolean showUpgradeGuidance, boolean showBreakingChanges);

    /**
     * Sets the remote recommendation field
     *
     * @param upgradeRecommendation the upgrade recommendation to show
     * @param upgradeRecommendationTitle the title of the recommendation
     * @param upgradeRecommendationSubTitle the subtitle of the recommendation
     * @param packageIdentifier the package identifier
     * @param manifestPath the manifest path
     * @param showManifestText whether to show the manifest text
     * @param upgradeLocalNotice the upgrade recommendation text for users
     * @param upgradeLocalNoticeRemediation the upgrade recommendation text for the remediation
     * @param upgradeLocalNoticeUpgradeGuidance the upgrade recommendation text for the upgrade guidance
     * @param upgradeLocalNoticeUpgradeAvailableRemediation the remediation text when an upgrade is available
     * @param upgradeLocalNoticeUpgradeAvailableUpgradeGuidance the upgrade guidance text when an upgrade is available
     */
    void setupRecommendation(RemoteIssueDetails.UpgradeRecommendation upgradeRecommendation,
                             String upgradeRecommendationTitle,
                             String upgradeRecommendationSubTitle,
                             String packageIdentifier,
                             String manifestPath,
                             boolean showManifestText,
                             String upgradeLocalNotice,
                             String upgradeLocalNoticeRemediation,
                             String upgradeLocalNoticeUpgradeGuidance,
                             String upgradeLocalNoticeUpgradeAvailableRemediation,
                             String upgradeLocalNoticeUpgradeAvailableUpgradeGuidance);

    /**
     * Updates the header of the occurrences section.
     */
    void updateOccurrenceSectionHeader(String fixVersion, boolean showUpgradeGuidance, int remediationFileCount, List<CodeOccurrence> occurrences);
}
