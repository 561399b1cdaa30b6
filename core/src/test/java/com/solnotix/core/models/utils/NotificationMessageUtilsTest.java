/*
 * Checks the notices the core assembles itself: the licence-details notice for each licence state,
 * the default error notice with its optional help sections, and the mapping from scan outcome to
 * message id. Licence notices are built through a provider whose message service answers every key
 * with a "caller:" prefix. Every expected text comes from Messages, so these checks pass only if
 * the builders read the core's own bundle. The details and actions helpers pull out the first
 * additional content and its remediation action ids, so each state takes one line to check.
 */
package com.solnotix.core.models.utils;

import com.solnotix.controller.Message;
import com.solnotix.controller.NotificationMessage.AdditionalContent;
import com.solnotix.controller.services.CheckLicenseResponse.LicenseState;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.services.MessageService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The notices the core builds itself: licence details, default errors and scan result ids.
 */
class NotificationMessageUtilsTest {
    /**
     * Every key comes back as "caller:" plus the key, so any text taken from this provider's
     * message service could never equal the Messages.getMessage values compared below.
     */
    private static final ServiceProvider SERVICES = services(Map.of(MessageService.class, (MessageService) key -> "caller:" + key));

    @Test
    void licenceDetailsOfferSupportForAFaultyLicenceSalesForAnExpiredOneAndNothingOtherwise() {
        // The four faulty states share one details text with the state's numeric code filled into
        // its placeholder, and each offers exactly one action, contacting support.
        for (LicenseState state : List.of(LicenseState.Unknown, LicenseState.InvalidKey, LicenseState.InvalidFile, LicenseState.CouldNotVerify)) {
            AdditionalContent details = details(state);
            assertEquals(MessageFormat.format(Messages.getMessage("LicenceStatusUnknownErrorDetails"), state.getNumber()), details.getContent());
            assertEquals(List.of("remediation.contact.support"), actions(details));
        }
        // Expired offers sales instead of support, NoLicense offers no action at all, and
        // EmailVerificationRequired gets an empty details text.
        assertEquals(List.of("remediation.contact.sales"), actions(details(LicenseState.Expired)));
        assertEquals(Messages.getMessage("LicenceStatusExpiredDetails"), details(LicenseState.Expired).getContent());
        assertEquals(List.of(), actions(details(LicenseState.NoLicense)));
        assertEquals(Messages.getMessage("LicenceStatusNoLicenseDetails"), details(LicenseState.NoLicense).getContent());
        assertEquals("", details(LicenseState.EmailVerificationRequired).getContent());

        // A licence with both flags false and a null third argument still yields a notice, with
        // Warning severity and a first content entry carrying the fixed source id and the popup
        // title.
        com.solnotix.controller.NotificationMessage message = NotificationMessageUtils.newLicenseDetailsMessage(
            new StandardEditionLicense(false, false, null, LicenseState.NoLicense), SERVICES);
        assertEquals(Message.Severity.Warning, message.getSeverity());
        assertEquals("LICENSE_DETAILS_SOURCE", message.getAdditionalContent(0).getSourceId());
        assertEquals(Messages.getMessage("LicenseStatusDetailsPopupTitle"), message.getAdditionalContent(0).getTitle());
    }

    @Test
    void defaultErrorPutsTheProblemFirstThenTheHelpSectionsThenTheScanLogMarker() {
        // With both help flags true the list holds the problem, three remediation sections and a
        // trailing hideScanLog marker with an empty title; the problem entry's title is the first
        // argument.
        com.solnotix.controller.NotificationMessage full =
            NotificationMessageUtils.newDefaultErrorNotificationMessage("Scan failed", "No engine", Message.Severity.Error, true, true);
        assertEquals(List.of("problem.details", "remediation", "remediation", "remediation", "hideScanLog"),
            full.getAdditionalContentList().stream().map(AdditionalContent::getSourceId).collect(Collectors.toList()));
        assertEquals(List.of("Scan failed", Messages.getMessage("DefaultRemediationContactAdministratorTitle"),
                Messages.getMessage("DefaultRemediationGetHelpCommunityTitle"), Messages.getMessage("DefaultRemediationContactSupportTitle"), ""),
            full.getAdditionalContentList().stream().map(AdditionalContent::getTitle).collect(Collectors.toList()));
        // Index 3 is the last remediation section, the support one, and it offers collecting
        // diagnostics before contacting support, in that order.
        assertEquals(List.of("remediation.collect.diagnostics", "remediation.contact.support"), actions(full.getAdditionalContent(3)));
        assertEquals(Message.Severity.Error, full.getSeverity());

        // With both flags false only the problem entry remains, and its content is the second
        // argument, read back through the core's NotificationMessage wrapper.
        com.solnotix.controller.NotificationMessage bare =
            NotificationMessageUtils.newDefaultErrorNotificationMessage("Scan failed", "No engine", Message.Severity.Warning, false, false);
        assertEquals(1, bare.getAdditionalContentCount());
        assertEquals("No engine", new NotificationMessage(bare).getProblemDetails().getContent());
    }

    @Test
    void scanResultsMapToTheirMessageIds() {
        assertEquals("scan.success", NotificationMessageUtils.getNotificationMessageIDForScanResult(ScanResult.SUCCEEDED));
        assertEquals("scan.error", NotificationMessageUtils.getNotificationMessageIDForScanResult(ScanResult.FAILED));
        assertEquals("scan.cancelled", NotificationMessageUtils.getNotificationMessageIDForScanResult(ScanResult.CANCELLED));
        // A null result is refused with IllegalArgumentException instead of being mapped to some
        // default id.
        assertThrows(IllegalArgumentException.class, () -> NotificationMessageUtils.getNotificationMessageIDForScanResult(null));
    }

    /**
     * Builds a notice for a licence in the given state and returns its first additional content,
     * the one holding the licence details.
     */
    private static AdditionalContent details(LicenseState state) {
        return NotificationMessageUtils.newLicenseDetailsMessage(new StandardEditionLicense(false, false, null, state), SERVICES).getAdditionalContent(0);
    }

    /**
     * Remediation action ids of one content entry, kept in their order.
     */
    private static List<String> actions(AdditionalContent content) {
        return content.getRemediationActionsList().stream().map(AdditionalContent.RemediationAction::getId).collect(Collectors.toList());
    }
}
