package com.solnotix.core.services;

import com.solnotix.controller.RemoteReference;
import com.solnotix.core.issues.models.SourceSelectionContextInfo;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.scan.configuration.ScanConfigurationsDialogResult;

/**
 * Methods that return a value hand back the user's choice, so the caller only continues once the
 * dialog has produced it.
 */
public interface DialogService {
    void showDismissDialog(Issue selectedIssue);

    boolean showStandardEditionRegistrationDialog();

    /**
     * Opens dialog for users to select a source to use for code analysis
     * @param messageText Text that the dialog should use to describe the current state of search
     * @param descendantRef Original source selection descendant requesting the dialog
     * @param descendantInfo Dialog information about the current state of the descendant
     * @return Reference to source selection descendant, if any
     */
    RemoteReference showSourceSelectionDialog(String messageText, RemoteReference descendantRef, SourceSelectionContextInfo descendantInfo);

    /**
     * The prompt is handed to the dialog together with the notification it describes.
     */
    void showUntrustedCertificateMessageDialog(NotificationMessage notificationMessage, Runnable prompt);

    void showUntrustedCertificateErrorDialog(String fingerprint);

    ScanConfigurationsDialogResult showScanConfigurationsDialog(String project);
}
