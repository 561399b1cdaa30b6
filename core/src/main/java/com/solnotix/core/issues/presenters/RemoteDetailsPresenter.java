/*
 * Fills a remote issue details view and answers its clicks. update runs on the main thread and,
 * when a view is present, sets the header, common fields, occurrence section, upgrade guidance
 * panels and string fields, handing the view method references as callbacks. Those callbacks run
 * later and read state through getModel, so each does nothing while no model is present. Selecting
 * an occurrence changes the model's selected occurrence, hides editor markers of the previous one,
 * redraws the occurrence panel through updateOccurrence and asks IssueSelectionService to refresh
 * for the tab.
 */
package com.solnotix.core.issues.presenters;

import com.solnotix.controller.v1.services.issues.Relationship;
import com.solnotix.core.issues.models.RemoteIssueDetails;
import com.solnotix.core.issues.views.RemoteDetailsView;
import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.solnotix.core.models.issues.EventIcon;
import com.solnotix.core.models.issues.EventRemediation;
import com.solnotix.core.models.issues.OccurrenceDetails;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.utils.ViewUtils;
import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ViewService;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.IssueUtils;
import com.solnotix.core.utils.MessageUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.UrlUtils;
import com.solnotix.core.wrapper.ClipboardWrapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteDetailsPresenter extends AbstractViewPresenter<RemoteDetailsView, RemoteIssueDetails> {

    /**
     * Used as both the id and the label of the single CWE entry built in buildListOfTopFields.
     */
    private static final String CWE_ID = "CWE";
    /**
     * Passed on to IssueSelectionService whenever selectOccurrence switches the selected
     * occurrence.
     */
    private final SolnoTixIssuesTab tab;

    public RemoteDetailsPresenter(
            @NotNull ServiceProvider serviceProvider,
            @Nullable RemoteDetailsView view,
            SolnoTixIssuesTab tab) {
        super(serviceProvider, view, null);
        this.tab = tab;
    }

    public void update(RemoteIssueDetails details) {
        Fluent.beginOnMainThread()
              .then((() ->
                getView().ifPresent(view -> {
                    // Called before the view is filled; the steps below read details directly,
                    // while updateOccurrence reads its state through getModel.
                    initView(details);
                    // Set the panel title
                    String viewInServerButtonText = Messages.getMessage("RemoteIssueDetailsViewInServerButton");
                    // A null issue URL reaches the header as an empty string, while the click
                    // handler viewOnServer reads the URL from the model instead.
                    view.setHeader(
                        details.getSeverity(), 
                        details.getTitle(), 
                        viewInServerButtonText, 
                        details.getIssueUrl() == null ? "" : details.getIssueUrl(), 
                        this::viewOnServer
                    );

                    // Collect string fields, including policy violations
                    Collection<RemoteIssueDetails.StringDetail> stringFields = 
                            addPolicyViolations(details.getStringFields().values(), 
                            details.getPolicyViolations());

                    // Link clicks pass back either a field id or a raw URL: openStringFieldUrl
                    // resolves the id against the model's string field map, and
                    // openGroupedStringFieldUrl opens the URL directly.
                    view.setStringFieldLinkAction(this::openStringFieldUrl);
                    view.setGroupStringFieldLinkAction(this::openGroupedStringFieldUrl);

                    // Set common info
                    view.setCommonFields(
                        details.getSeverity(), 
                        details.getDetectedBy(), 
                        details.getRelationships(), 
                        ViewUtils.DATETIME_FORMATTER.format(details.getScanDate()), 
                        details.getIssueId(), 
                        this::openRelatedToLink, 
                        this::copyIssueId
                    );

                    if (details.getOccurrences() != null && !details.getOccurrences().isEmpty()) {
                        int numberOfOccurrences = details.getOccurrences().size();
                        String headerText;
                        boolean showNavigationButtons;

                        // With three occurrences the header is the section header, a space and the
                        // IssueDetailComponentOccurrencesLabel message formatted with 3, and
                        // showNavigationButtons is true. With one occurrence it is the section
                        // header followed by a colon, with no buttons.
                        if (numberOfOccurrences > 1) {
                            headerText = details.getOccurrencesSectionHeader()
                                    + " "
                                    + MessageFormat.format(
                                            Messages.getMessage("IssueDetailComponentOccurrencesLabel"),
                                            numberOfOccurrences
                                    );
                            showNavigationButtons = true;
                        } else {
                            headerText = details.getOccurrencesSectionHeader() + ":";
                            showNavigationButtons = false;
                        }

                        // Only SCA issues hand their occurrence list to the header; other issues
                        // pass an empty list while the count still reflects all occurrences.
                        List<CodeOccurrence> occurrences = details.isSCAIssue()
                                ? details.getOccurrences()
                                : Collections.emptyList();

                        // Set occurrence drop down header summary
                        view.updateOccurrenceSectionHeader(headerText, showNavigationButtons, numberOfOccurrences, occurrences);

                        // Fills the selected-occurrence part of the panel, and returns without
                        // change when the model has no selected occurrence.
                        updateOccurrence();
                    } else {
                        // Do not show occurrences panel if null or empty
                        view.hideOccurrencesPanel();
                    }

                    // Set occurrence panel actions
                    view.setupOccurrencePanelActions(
                        this::selectOccurrence,
                        this::openUrl,
                        this::navigateToOccurrenceLine,
                        this::openContributingEvents
                    );

                    // Setup upgrade guidance
                    boolean showShortTermPanel = details.getShortTermUpgradeGuidance() != null;
                    boolean showLongTermPanel = details.getLongTermUpgradeGuidance() != null;
                    // The guidance panel is shown when at least one recommendation is non-null.
                    // Each sub-panel below is set up only for a non-null guidance, since
                    // setupRecommendation reads its version and counts.
                    boolean showUpgradeGuidancePanel = showShortTermPanel || showLongTermPanel;

                    view.setUpgradeGuidanceVisibilities(showUpgradeGuidancePanel, showShortTermPanel, showLongTermPanel);

                    if (showShortTermPanel) {
                        setupRecommendation(view, 
                            RemoteIssueDetails.UpgradeRecommendation.SHORT_TERM, 
                            details.getShortTermUpgradeGuidance());
                    }
                    if (showLongTermPanel) {
                        setupRecommendation(view, 
                            RemoteIssueDetails.UpgradeRecommendation.LONG_TERM,
                            details.getLongTermUpgradeGuidance());
                    }

                    // Uses the list from addPolicyViolations, so a policy violations entry appears
                    // among the string fields whenever any violation exists.
                    view.setStringFields(stringFields, details.getAdditionalDataGroups());
                })));
    }

    /**
     * Returns the given collection unchanged when there are no violations. Otherwise it returns a
     * new list holding the given fields plus one entry whose id and label are both the
     * PolicyViolationsColumnTitle message, whose value has one bulleted line per violation, and
     * whose URL is empty. For violations A and B the value is a bullet, a space, A and a newline,
     * then the same for B. The violation list must be non-null, since isEmpty is called on it.
     */
    private Collection<RemoteIssueDetails.StringDetail> addPolicyViolations(
        Collection<RemoteIssueDetails.StringDetail> values,
        List<String> policyViolations) {
        if (policyViolations.isEmpty()) {
            return values;
        }

        // A new list is built so the extra entry does not go into the collection passed in. The
        // entry also never reaches the model's string field map, so openStringFieldUrl cannot find
        // it by id.
        List<RemoteIssueDetails.StringDetail> copyOfFields = new ArrayList<>(values);

        StringBuilder violationsList = new StringBuilder("");
        for (String violation : policyViolations) {
            violationsList.append("\u2022 ").append(violation).append("\n");
        }
        copyOfFields.add(
                new RemoteIssueDetails.StringDetail(
                        Messages.getMessage("PolicyViolationsColumnTitle"),
                        Messages.getMessage("PolicyViolationsColumnTitle"),
                        violationsList.toString(),
                        ""
                )
        );
        
        return copyOfFields;
    }

    /**
     * Opens the model's issue URL as stored, without the empty-string substitution used for the
     * header.
     */
    private void viewOnServer() {
        getModel().ifPresent(model -> {
            openUrl(model.getIssueUrl());
        });
    }

    /**
     * An id missing from the model's string field map leaves nothing opened.
     */
    private void openStringFieldUrl(String id) {
        getModel().ifPresent(model -> {
            RemoteIssueDetails.StringDetail field = model.getStringFields()
                    .getOrDefault(id, null);

            if (field == null) {
                return;
            }

            openUrl(field.getUrl());
        });
    }

    private void openGroupedStringFieldUrl(String url) {
        openUrl(url);
    }

    /**
     * The index counts into the model's relationships list, and an index at or past its size is
     * ignored.
     */
    private void openRelatedToLink(int linkIndex) {
        getModel().ifPresent(model -> {
            if (linkIndex >= model.getRelationships().size()) {
                return;
            }

            openUrl(model.getRelationships().get(linkIndex).getLinkUrl());
        });
    }

    /**
     * Copies the model's issue id through the ClipboardWrapper service.
     */
    private void copyIssueId() {
        getModel().ifPresent(
                model -> getServiceProvider()
                        .getService(ClipboardWrapper.class)
                        .copyToClipboard(model.getIssueId())
        );
    }

    /**
     * Ignores a null occurrence list and any index outside 0 to size minus one. For a list of 2,
     * indexes 0 and 1 switch the selection, and 2 does nothing.
     */
    private void selectOccurrence(Integer occurrenceIndex) {
        getModel().ifPresent(model -> {
            if (model.getOccurrences() == null) {
                return;
            }

            if (occurrenceIndex < 0 || occurrenceIndex >= model.getOccurrences().size()) {
                return;
            }

            // Markers belong to the previously selected occurrence's parent issue and are hidden
            // for its event file paths before the selection changes. With no previous selection or
            // no parent issue, this step is skipped.
            Optional.ofNullable(model.getSelectedOccurrence())
                    .flatMap(o -> Optional.ofNullable(o.getParentIssue()))
                    .ifPresent(issue -> getServiceProvider()
                            .getService(EditorService.class)
                            .hideMarkersAsync(IssueUtils.getEventFilePathsFromIssue(issue)));

            // The new selection is stored first so that updateOccurrence redraws it. Only then is
            // the issue selection for the tab refreshed, with the first argument false.
            model.setSelectedOccurrence(model.getOccurrences().get(occurrenceIndex));
            updateOccurrence();
            getServiceProvider()
                    .getService(IssueSelectionService.class)
                    .refreshSelectedIssueAsync(false, tab);
        });
    }

    /**
     * Requires a selected occurrence. Navigation goes to its main event when one exists, otherwise
     * to the occurrence itself, and both calls pass true.
     */
    private void navigateToOccurrenceLine() {
        getModel().ifPresent(model -> {
            if (model.getSelectedOccurrence() == null) {
                return;
            }

            EventSelectionService eventSelectionService = getServiceProvider().getService(EventSelectionService.class);
            CodeEvent mainEvent = model.getSelectedOccurrence().getMainEvent();
            if (mainEvent == null) {
                eventSelectionService.selectOccurrenceAsync(model.getSelectedOccurrence(), true);
            } else {
                eventSelectionService.selectEventAsync(model.getSelectedOccurrence().getMainEvent(), true);
            }
        });
    }

    private void openContributingEvents() {
        getServiceProvider().getService(ViewService.class).openContributingDetailsView();
    }

    /**
     * Opens the file in an editor at the given line through EditorService, passing true as the
     * third argument.
     */
    public void openFile(String filePath, int lineNumber) {
        getServiceProvider().getService(EditorService.class).openTextEditorAsync(filePath, lineNumber, true);
    }

    /**
     * Redraws the selected occurrence from the model; nothing happens without a model, a selected
     * occurrence or a view. The line text formats the line number with
     * IssueDetailComponentIssueLineNumberText, and the icon comes from the model's dismissed
     * status.
     */
    private void updateOccurrence() {
        getModel().ifPresent(model -> {
            CodeOccurrence selectedOccurrence = model.getSelectedOccurrence();
            if (selectedOccurrence == null) {
                return;
            }

            String line = MessageFormat.format(
                    Messages.getMessage("IssueDetailComponentIssueLineNumberText"),
                    selectedOccurrence.getLineNumber()
            );

            String location;
            if (selectedOccurrence.getFilePath().isEmpty() || selectedOccurrence.getLineNumber() == 0) {
                location = Messages.getMessage("NotApplicable");
            } else {
                location = MessageUtils.getSASTIssueFileNameText(selectedOccurrence.getFilePath(), true);
            }
            EventIcon icon = EventIcon.determineSelectedMainEventIcon(model.getDismissedStatus());

            // Direct guidance needs both the environment flag and an SCA issue. When it is off,
            // the view receives null remediations instead of the occurrence's list.
            boolean isDirectGuidanceEnabled = EnvironmentUtils.SOLNOTIX_ENABLE_DIRECT_GUIDANCE.isEnabled() &&
                    model.isSCAIssue();
            List<EventRemediation> eventRemediations = isDirectGuidanceEnabled ?
                    selectedOccurrence.getEventRemediations() : null;

            getView().ifPresent(view -> {
                // The index comes from indexOf, which gives -1 if the selected occurrence is not
                // an element of the occurrence list. The eighth argument is true when the line is
                // 0 or direct guidance is on. The parent issue is dereferenced here, so it must be
                // non-null.
                view.updateSelectedOccurrenceInfo(
                        model.getOccurrences().indexOf(selectedOccurrence),
                        location,
                        selectedOccurrence.getFilePath(),
                        icon,
                        line,
                        selectedOccurrence.getEventsList().size(),
                        selectedOccurrence.getParentIssue().locationExistsOnDisk(),
                        selectedOccurrence.getLineNumber() == 0 || isDirectGuidanceEnabled,
                        isDirectGuidanceEnabled,
                        selectedOccurrence.getDetails(),
                        eventRemediations
                );

                // The top fields hold at most the CWE entry built by buildListOfTopFields.
                view.updateOccurrenceDetails(
                        selectedOccurrence.getDetails().getTitle(),
                        buildListOfTopFields(selectedOccurrence.getDetails()),
                        selectedOccurrence.getDetails().getCvesList(),
                        selectedOccurrence.getDetails().getAdditionalFields().values()
                );
            });
        });
    }

    /**
     * Adds the CWE entry only when its description is non-empty, so the result has zero or one
     * element; the entry's URL is the CWE link URL.
     */
    private List<RemoteIssueDetails.StringDetail> buildListOfTopFields(OccurrenceDetails details) {
        List<RemoteIssueDetails.StringDetail> fields = new ArrayList<>();

        if (!details.getCwe().getDescription().isEmpty()) {
            fields.add(
                new RemoteIssueDetails.StringDetail(
                    CWE_ID,
                    CWE_ID,
                    details.getCwe().getDescription(),
                    details.getCwe().getLinkUrl()
                )
            );
        }

        return fields;
    }

    /**
     * Fills one recommendation panel. The text starts as the no-known-vulnerabilities message and
     * switches, with counts shown, when any count is positive. For critical 0, high 2 and the rest
     * 0, the known-vulnerabilities text is used, showCounts is true, and the counts go out as the
     * strings 0, 2, 0, 0, 0.
     */
    private void setupRecommendation(
            RemoteDetailsView view,
            RemoteIssueDetails.UpgradeRecommendation recommendation,
            RemoteIssueDetails.UpgradeGuidance upgradeGuidance
    ) {
        String vulnerabilitiesText = Messages.getMessage("RemoteIssueDetailNoKnownVulnerabilities");
        boolean showCounts = false;

        if (hasVulnerabilities(upgradeGuidance)) {
            vulnerabilitiesText = Messages.getMessage("RemoteIssueDetailKnownVulnerabilities");
            showCounts = true;
        }

        String title = "";
        String toolTip = "";

        switch (recommendation) {
            case SHORT_TERM:
                title = Messages.getMessage("RemoteIssueDetailShortTermUpgradeRecommendation");
                toolTip = Messages.getMessage("RemoteIssueDetailShortTermTooltip");
                break;
            case LONG_TERM:
                title = Messages.getMessage("RemoteIssueDetailLongTermUpgradeRecommendation");
                toolTip = Messages.getMessage("RemoteIssueDetailLongTermTooltip");
                break;
            // Any other recommendation value leaves the title and tooltip empty.
            default:
                break;
        }

        view.setupRecommendation(
                recommendation,
                title,
                toolTip,
                upgradeGuidance.getVersion(),
                vulnerabilitiesText,
                showCounts,
                String.valueOf(upgradeGuidance.getCriticalVulnerabilityCount()),
                String.valueOf(upgradeGuidance.getHighVulnerabilityCount()),
                String.valueOf(upgradeGuidance.getMediumVulnerabilityCount()),
                String.valueOf(upgradeGuidance.getLowVulnerabilityCount()),
                String.valueOf(upgradeGuidance.getInfoVulnerabilityCount())
        );
    }

    /**
     * UrlUtils.createUrlAndRun receives the string and a callback that hands the resulting URL to
     * WebBrowserService.browse. Each link handler in this class opens its target through here.
     */
    private void openUrl(String urlString) {
        UrlUtils.createUrlAndRun(
                urlString,
                u -> getServiceProvider().getService(WebBrowserService.class).browse(u)
        );
    }

    /**
     * Called for both short-term and long-term guidance despite the parameter name. It is true
     * when any of the five counts is above zero.
     */
    private boolean hasVulnerabilities(RemoteIssueDetails.UpgradeGuidance shortTermUpgradeGuidance) {
        return shortTermUpgradeGuidance.getCriticalVulnerabilityCount() > 0
                || shortTermUpgradeGuidance.getHighVulnerabilityCount() > 0
                || shortTermUpgradeGuidance.getMediumVulnerabilityCount() > 0
                || shortTermUpgradeGuidance.getLowVulnerabilityCount() > 0
                || shortTermUpgradeGuidance.getInfoVulnerabilityCount() > 0;
    }

}
