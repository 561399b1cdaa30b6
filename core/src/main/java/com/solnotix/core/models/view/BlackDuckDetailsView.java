/*
 * Declares a details view for one Component. It takes text for titles and counts, rows for
 * occurrences, vulnerabilities and policy violations, and callbacks for links, file locations,
 * rescans and package upgrades. A second mode, reached through showFixItPopover and
 * showDetailsView, covers remediation options, manual upgrade guidance, upgrade status and
 * auto-fix support. A nested holder pairs a licence name with its family.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.models.issues.Component;
import com.solnotix.core.models.issues.ComponentOccurrence;
import com.solnotix.core.models.issues.IssueDetailsInfo;
import com.solnotix.core.models.issues.Link;
import com.solnotix.core.models.messages.NotificationMessage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Defines behaviour associated with a view which is displaying or creating popovers
 */
public interface BlackDuckDetailsView extends PopoverDisplayingView<Component> {
    void setComponentTitleText(String text);
    void setIssueCountLabelText(String text);
    /**
     * Takes the count as an int, unlike the issue count, which arrives as ready-made text.
     */
    void setOccurrencesCountLabelText(int number);

    /**
     * Each call adds one occurrence row; the caller supplies whether it is selected, whether it
     * can be selected, the Runnable to run on selection, and its display text and tooltip.
     */
    void addOccurrence(ComponentOccurrence occurrence, boolean isSelected, Runnable selectAction, boolean isSelectable,
                       String occurrenceText, String tooltip);
    void setIssueDetailsInfoText(IssueDetailsInfo issueDetailsInfo);

    void setOnInstalledVersionClicked(Runnable action);

    /**
     * Each call adds one vulnerability row; the id, link and severity are plain strings, and
     * references arrive as an ArrayList of Link objects.
     */
    void addComponentVulnerability(String id, String link, String severity, ArrayList<Link> references);

    /**
     * Same shape as addComponentVulnerability but for one policy violation, identified by policy
     * name and description instead of id and link.
     */
    void addPolicyViolation(String severity, String policyName, String description, ArrayList<Link> references);

    void setComponentVulnerabilityLabelText(String text);

    void setPolicyViolationsLabelText(String text);

    void setComponentLinkAction(Consumer<URL> action);

    void setOnPackageChanged(Consumer<String> action);
    void showFixItPopover();
    void showDetailsView();
    void setOnCloseButtonAction(Runnable action);
    void setFixItTitle(String text);

    void setAutoFixSupportedIcon(boolean supported);
    void setAutoFixSupportedText(String autoFixText, boolean applyCustomLink);
    void setRemediationOptions(String packageManager, ComponentOccurrence occurrence);

    /**
     * Identifies the remediation option by int index, as selectRemediationOption does.
     */
    void setSelectedPackageInformation(int selectedOptionIndex, String info);

    void selectRemediationOption(int index);

    void setTabs(boolean canBeManuallyUpgraded);

    void handleManualTabAutoUpdateMessage(boolean canBeAutoUpdated, String desiredVersion);

    void setManualTabGuidance(List<String> guidance);

    void setOnRescanButtonClicked(Runnable action);
    void setOnScanStatusClicked(Runnable action);
    void setOnFixAndRescanButtonClicked(Consumer<String> action);
    void handleUpgradeStatus(boolean success, String text);
    void handleUpdateConfigurationState(boolean show);

    void setOnUrlLinkClicked(Consumer<String> link);
    void setOnDetailsLinkClicked(Consumer<NotificationMessage> onDetailsLinkClicked);
    /**
     * The callback takes a String and a boxed Integer that together describe the location to open.
     */
    void setOnOpenFileLocation(BiConsumer<String, Integer> onOpenFileLocation);
    void setOnOpenDependencyTreeClicked(Runnable onOpenDependencyTreeClicked);


    /**
     * Immutable pair of licence name and family: both fields are final, set once in the
     * constructor, and readable only through the getters.
     */
    class LicenceData {
        private final String licenceName;
        private final String licenceFamily;

        public LicenceData(String licenceName, String licenceFamily) {
            this.licenceName = licenceName;
            this.licenceFamily = licenceFamily;
        }

        public String getLicenceName() {
            return licenceName;
        }

        public String getLicenceFamily() {
            return licenceFamily;
        }
    }
}
