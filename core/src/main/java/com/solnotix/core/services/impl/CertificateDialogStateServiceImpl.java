/*
 * Tracks which certificates currently have an error dialog open, so at most one dialog per
 * certificate is open until it is closed.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.CertificateDialogStateService;

import java.util.HashMap;

public class CertificateDialogStateServiceImpl implements CertificateDialogStateService
{
    private final HashMap<String, String> certificateErrorDialogs = new HashMap<>();
    @Override
    public boolean trySetOpenDialog(String certificate) {
        // Returns false when this certificate is already recorded; the map values are unused
        // placeholders.
        if(certificateErrorDialogs.containsKey(certificate)) return false;
        certificateErrorDialogs.put(certificate, "");
        return true;
    }

    @Override
    public void setClosedDialog(String certificate) {
        certificateErrorDialogs.remove(certificate);
    }
}
