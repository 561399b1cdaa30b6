package com.solnotix.core.services;

/**
 * Tracks which resources are waiting on the single certificate dialog. setClosedDialog with the
 * same ID records that a resource stopped waiting.
 */
public interface CertificateDialogStateService {

    /**
     * Attempts to register that a request for a given resource is currently requesting user input immediately for the certificate dialog.
     * @param resourceId ID of the resource requesting currently requesting the certificate dialog.
     * @return True if the certificate dialog is opening as a result of this call.
     *         False if the resource ID is not already requesting the certificate dialog
     *         but the certificate dialog is currently open.
     */
    boolean trySetOpenDialog(String resourceId);

    /**
     * Records that the given resource ID is no longer waiting for the certificate dialog.
     * @param resourceId ID of the resource that was waiting for the certificate dialog.
     */
    void setClosedDialog(String resourceId);
}
