/*
 * Returns quick tour addresses and the trial source as strings; the get...Action methods return
 * nothing, so any link handling happens inside them.
 */
package com.solnotix.core.services;

public interface UrlService {
    String getTrialSource();

    void getContactSalesAction();

    void getContactSupportAction();

    void getDocumentationAction();

    void getIntroductionAction();

    void getRapidScanStaticDocumentAction();

    void getWorkingDirectoryMigrationTroubleshootingAction();

    String getStandardEditionQuickTourAddress();

    String getPolarisQuickTourAddress();

    String getCoverityQuickTourAddress();

    String getBlackDuckQuickTourAddress();
}
