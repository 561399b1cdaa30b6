/*
 * Builds the notification messages shown to the end-user, using the generated builders of the
 * controller-level NotificationMessage. Five of the factories follow one pattern: resolve a
 * MessageService from the given ServiceProvider, set a fixed id, Info severity and a localized
 * description, attach one additional content that carries only a fixed source id, then wrap the
 * result in the core NotificationMessage model. The license-details and default-error factories
 * return the controller message unwrapped, look their text up through the static Messages class,
 * and vary their additional contents by license state or by flags. The class holds no state, so
 * the methods can be called in any order.
 */
package com.solnotix.core.models.utils;

import com.solnotix.controller.Message;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.services.MessageService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.utils.MessageUtils;
import com.solnotix.core.utils.Messages;

import java.util.ArrayList;

/**
 * Utility class for generating notification messages.
 */
public class NotificationMessageUtils
{

    /**
     * Generates a new {@link NotificationMessage} for displaying a 'Welcome' message to the end-user.
     *
     * @return a new {@link NotificationMessage} message for displaying a 'Welcome' message to the end-user.
     */
    public static NotificationMessage newWelcomeMessage(ServiceProvider serviceProvider)
    {
        // The service is resolved on every call, and the description below is looked up by key, so
        // the text shown depends on what that service holds for the key.
        MessageService messageService = serviceProvider.getService(MessageService.class);

        com.solnotix.controller.NotificationMessage.Builder welcomeMessageBuilder = com.solnotix.controller.NotificationMessage.newBuilder();
        // A constant id, so every welcome message built here carries the same id.
        welcomeMessageBuilder.setId("welcome.message");
        welcomeMessageBuilder.setSeverity(Message.Severity.Info);
        welcomeMessageBuilder.setDescription(messageService.getMessage("WelcomeMessageDescription"));

        com.solnotix.controller.NotificationMessage.AdditionalContent.Builder additionalContentBuilder =
                com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder();
        // The additional content has no title or body of its own; only this source id is set on
        // it.
        additionalContentBuilder.setSourceId("WELCOME_SOURCE");

        com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent = additionalContentBuilder.build();
        welcomeMessageBuilder.addAdditionalContent(additionalContent);
        // Wraps the built controller message in the core model type that the method returns.
        return new NotificationMessage(welcomeMessageBuilder.build());
    }

    /**
     * Generates a new {@link NotificationMessage} for displaying details of a scan to the end-user.
     *
     * @param notificationMessageId The ID associated with the scan details {@link NotificationMessage}
     * @param title optional title of the additional content; none is added when {@code null}
     */
    public static NotificationMessage newScanDetailsMessage(String notificationMessageId, String title)
    {
        // Unlike the other factories, no severity or description is set here, so the message
        // carries only the id and at most one content entry.
        com.solnotix.controller.NotificationMessage.Builder scanDetailsBuilder = com.solnotix.controller.NotificationMessage.newBuilder();
        scanDetailsBuilder.setId(notificationMessageId);

        // A null title gives a message with zero additional contents, while a non-null title gives
        // exactly one content whose only field is that title.
        if (title != null) {
            scanDetailsBuilder.addAdditionalContent(com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder()
                    .setTitle(title)
                    .build());
        }

        return new NotificationMessage(scanDetailsBuilder.build());
    }

    /**
     * Generates a new {@link NotificationMessage} message for prompting the
     * end-user to add a license.
     *
     * @return a new {@link NotificationMessage} message for prompting the
     *     end-user to add a license.
     */
    public static NotificationMessage newAddLicenseMessage(ServiceProvider serviceProvider)
    {
        MessageService messageService = serviceProvider.getService(MessageService.class);

        // Built with the same steps as the welcome message; only the id, description key and
        // source id differ.
        com.solnotix.controller.NotificationMessage.Builder addLicenseBuilder = com.solnotix.controller.NotificationMessage.newBuilder();
        addLicenseBuilder.setId("addLicense.message");
        addLicenseBuilder.setSeverity(Message.Severity.Info);
        addLicenseBuilder.setDescription(messageService.getMessage("AddLicenseDescription"));

        com.solnotix.controller.NotificationMessage.AdditionalContent.Builder additionalContentBuilder =
                com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder();
        additionalContentBuilder.setSourceId("ADD_LICENSE_SOURCE");

        com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent = additionalContentBuilder.build();
        addLicenseBuilder.addAdditionalContent(additionalContent);
        return new NotificationMessage(addLicenseBuilder.build());
    }

    /**
     * Generates a new {@link NotificationMessage} message for displaying a message
     * about email verification.
     *
     * @return a new {@link NotificationMessage} message for displaying a message
     *     about email verification.
     */
    public static NotificationMessage newEmailVerificationMessage(ServiceProvider serviceProvider)
    {
        MessageService messageService = serviceProvider.getService(MessageService.class);

        // Built with the same steps as the welcome message, using email-verification id,
        // description key and source id.
        com.solnotix.controller.NotificationMessage.Builder emailVerificationBuilder = com.solnotix.controller.NotificationMessage.newBuilder();
        emailVerificationBuilder.setId("emailVerification.message");
        emailVerificationBuilder.setSeverity(Message.Severity.Info);
        emailVerificationBuilder.setDescription(messageService.getMessage("EmailVerificationDescription"));

        com.solnotix.controller.NotificationMessage.AdditionalContent.Builder additionalContentBuilder =
                com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder();
        additionalContentBuilder.setSourceId("EMAIL_VERIFICATION_SOURCE");

        com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent = additionalContentBuilder.build();
        emailVerificationBuilder.addAdditionalContent(additionalContent);
        return new NotificationMessage(emailVerificationBuilder.build());
    }

    /**
     * Generates a new {@link NotificationMessage} for displaying the installed version.
     *
     * @return a new {@link NotificationMessage} message for displaying the installed version.
     */
    public static NotificationMessage newInstalledVersionMessage(ServiceProvider serviceProvider)
    {
        MessageService messageService = serviceProvider.getService(MessageService.class);

        com.solnotix.controller.NotificationMessage.Builder installedToolsMessageBuilder = com.solnotix.controller.NotificationMessage.newBuilder();
        installedToolsMessageBuilder.setId("installedVersion.message");
        installedToolsMessageBuilder.setSeverity(Message.Severity.Info);
        // The description comes from the key "InstalledToolsTitle", while the id and source id use
        // the installed-version names.
        installedToolsMessageBuilder.setDescription(messageService.getMessage("InstalledToolsTitle"));

        com.solnotix.controller.NotificationMessage.AdditionalContent.Builder additionalContentBuilder =
                com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder();
        additionalContentBuilder.setSourceId("INSTALLED_VERSION_SOURCE");
        com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent = additionalContentBuilder.build();
        installedToolsMessageBuilder.addAdditionalContent(additionalContent);
        return new NotificationMessage(installedToolsMessageBuilder.build());
    }

    /**
     * Generates a new {@link NotificationMessage} for displaying the configure Code Sight
     * message.
     *
     * @return a new {@link NotificationMessage} message for displaying the configure Code Sight
     * message.
     *
     * @deprecated this feature is deprecated and shouldn't be used.
     */
    @Deprecated
    public static NotificationMessage newSolnoTixConfigurationMessage(ServiceProvider serviceProvider)
    {
        MessageService messageService = serviceProvider.getService(MessageService.class);

        // Built with the same steps as the other Info messages, with its own id, description key
        // and source id.
        com.solnotix.controller.NotificationMessage.Builder solnoTixConfigurationMessageBuilder = com.solnotix.controller.NotificationMessage.newBuilder();
        solnoTixConfigurationMessageBuilder.setId("solnoTixConfiguration.message");
        solnoTixConfigurationMessageBuilder.setSeverity(Message.Severity.Info);
        solnoTixConfigurationMessageBuilder.setDescription(messageService.getMessage("SolnoTixConfigurationTitle"));

        com.solnotix.controller.NotificationMessage.AdditionalContent.Builder additionalContentBuilder =
                com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder();
        additionalContentBuilder.setSourceId("CODE_SIGHT_CONFIGURATION_SOURCE");
        com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent = additionalContentBuilder.build();
        solnoTixConfigurationMessageBuilder.addAdditionalContent(additionalContent);
        return new NotificationMessage(solnoTixConfigurationMessageBuilder.build());
    }

    /**
     * Builds an Info message with id "tool.setup" that also carries two meta entries, keyed by the
     * names of the state and tool key constants: a fixed state value and the caller's tool name.
     * Its single additional content repeats the localized description text in its content field,
     * next to a fixed source id.
     */
    public static NotificationMessage newBeginningInstallationMessage(ServiceProvider serviceProvider, String toolName)
    {
        MessageService messageService = serviceProvider.getService(MessageService.class);

        com.solnotix.controller.NotificationMessage.Builder beginningInstallationBuilder = com.solnotix.controller.NotificationMessage.newBuilder();
        beginningInstallationBuilder.setId("tool.setup");
        beginningInstallationBuilder.setSeverity(Message.Severity.Info);
        beginningInstallationBuilder.setDescription(messageService.getMessage("BeginningInstallationTitle"));

        // Meta keys are the enum constant names, so renaming those constants changes the keys
        // written into the message.
        beginningInstallationBuilder.putMeta(
                com.solnotix.controller.NotificationMessage.key.state.name(),
                "beginningInstallation.message");
        beginningInstallationBuilder.putMeta(
                com.solnotix.controller.NotificationMessage.key.tool.name(),
                toolName);

        com.solnotix.controller.NotificationMessage.AdditionalContent.Builder additionalContentBuilder =
                com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder();

        additionalContentBuilder.setSourceId("BEGINNING_INSTALLATION_SOURCE");
        additionalContentBuilder.setContent(messageService.getMessage("BeginningInstallationTitle"));

        com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent = additionalContentBuilder.build();
        beginningInstallationBuilder.addAdditionalContent(additionalContent);

        return new NotificationMessage(beginningInstallationBuilder.build());
    }

    /**
     * Returns the controller message directly, with no id set and Warning severity whatever the
     * license state. Its one additional content carries the state-specific text and at most one
     * remediation action chosen by the switch below.
     */
    public static com.solnotix.controller.NotificationMessage newLicenseDetailsMessage(
            StandardEditionLicense license,
            ServiceProvider serviceProvider)
    {
        // The body text is chosen by MessageUtils from the license state; the switch below reads
        // the same state again.
        String licenseDetailsMessage = MessageUtils.getLicenseDetailsMessage(license.getLicenseState());

        // This list always ends up with exactly one entry, added after the switch.
        ArrayList<com.solnotix.controller.NotificationMessage.AdditionalContent> additionalContents = new ArrayList<>();
        com.solnotix.controller.NotificationMessage.AdditionalContent.Builder content = com.solnotix.controller.NotificationMessage.AdditionalContent
                .newBuilder()
                .setSourceId("LICENSE_DETAILS_SOURCE")
                .setTitle(Messages.getMessage("LicenseStatusDetailsPopupTitle"))
                .setContent(licenseDetailsMessage);

        // Example: an Expired license gives one content with the popup title, the state text and a
        // single action "remediation.contact.sales"; an InvalidKey license gets
        // "remediation.contact.support" instead.
        switch (license.getLicenseState())
        {
            case Unknown:
            case InvalidKey:
            case InvalidFile:
            case CouldNotVerify: {
                content.addRemediationActions(
                        com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction
                        .newBuilder().setId("remediation.contact.support")
                        .setContent(Messages.getMessage("LicenceStatusContactSupportActionLabel")));
                break;
            }
            case Expired: {
                content.addRemediationActions(
                        com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction
                                .newBuilder().setId("remediation.contact.sales")
                                .setContent(Messages.getMessage("LicenceStatusContactUsActionLabel")));
                break;
            }
            // Any state not listed above gets the title and text but no remediation action.
            default:
                break;
        }
        additionalContents.add(content.build());

        return com.solnotix.controller.NotificationMessage
                .newBuilder()
                .setSeverity(Message.Severity.Warning)
                .addAllAdditionalContent(additionalContents).build();
    }

    /**
     * Builds a message with the caller's severity whose contents follow a fixed order: the problem
     * details first, then the optional remediation entries, then the optional hide-scan-log
     * marker. Example: includeRemediation true and hideScanLog false gives 4 contents; both true
     * gives 5; both false gives 1.
     */
    public static com.solnotix.controller.NotificationMessage newDefaultErrorNotificationMessage(
            String title,
            String message,
            Message.Severity severity,
            boolean includeRemediation,
            boolean hideScanLog)
    {
        ArrayList<com.solnotix.controller.NotificationMessage.AdditionalContent> additionalContents = new ArrayList<>();

        additionalContents.add(com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder()
                .setSourceId("problem.details")
                .setTitle(title)
                .setContent(message)
                .build());

        // All three remediation entries share the source id "remediation", so they are told apart
        // by title and actions rather than by source id.
        if (includeRemediation) {
            additionalContents.add(com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder()
                    .setSourceId("remediation")
                    .setTitle(Messages.getMessage("DefaultRemediationContactAdministratorTitle"))
                    .setContent(Messages.getMessage("DefaultRemediationContactAdministratorBody"))
                    .addRemediationActions(com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction
                            .newBuilder()
                            .setId("remediation.collect.diagnostics")
                            .setContent(Messages.getMessage("DefaultRemediationExportLogs")))
                    .build());

            // The community entry offers the portal action in place of diagnostics.
            additionalContents.add(com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder()
                    .setSourceId("remediation")
                    .setTitle(Messages.getMessage("DefaultRemediationGetHelpCommunityTitle"))
                    .setContent(Messages.getMessage("DefaultRemediationGetHelpCommunityBody"))
                    .addRemediationActions(com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction
                            .newBuilder()
                            .setId("remediation.community.portal")
                            .setContent(Messages.getMessage("DefaultRemediationCommunityPortal")))
                    .build());

            // The support entry carries two actions, collecting diagnostics and then contacting
            // support, in that order.
            additionalContents.add(com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder()
                    .setSourceId("remediation")
                    .setTitle(Messages.getMessage("DefaultRemediationContactSupportTitle"))
                    .setContent(Messages.getMessage("DefaultRemediationContactSupportBody"))
                    .addRemediationActions(com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction
                            .newBuilder()
                            .setId("remediation.collect.diagnostics")
                            .setContent(Messages.getMessage("DefaultRemediationExportLogs")))
                    .addRemediationActions(com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction
                            .newBuilder()
                            .setId("remediation.contact.support")
                            .setContent(Messages.getMessage("DefaultRemediationContactSupport")))
                    .build());
        }

        if (hideScanLog) {
            // An entry with only a source id and no title or content; its presence is the whole
            // signal.
            additionalContents.add(com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder()
                    .setSourceId("hideScanLog")
                    .build());
        }

        return com.solnotix.controller.NotificationMessage
                .newBuilder()
                .setSeverity(severity)
                .addAllAdditionalContent(additionalContents).build();
    }

    /**
     * Maps a scan outcome to a fixed notification id: SUCCEEDED to "scan.success", FAILED to
     * "scan.error" and CANCELLED to "scan.cancelled"; any other value throws
     * IllegalArgumentException.
     */
    public static String getNotificationMessageIDForScanResult(ScanResult scanResult)
    {
        // Checked first because a switch on a null enum throws NullPointerException; this way null
        // gets the same IllegalArgumentException, with "null" in its text.
        if (scanResult == null) {
            throw new IllegalArgumentException("Unknown scan result: " + scanResult);
        }

        switch (scanResult) {
            case SUCCEEDED:
                return "scan.success";
            case FAILED:
                return "scan.error";
            case CANCELLED:
                return "scan.cancelled";
            default:
                // Reached for any ScanResult constant not listed above.
                throw new IllegalArgumentException("Unknown scan result: " + scanResult);
        }
    }
}
