package com.solnotix.core.services;

import com.solnotix.controller.ServerType;

public interface OpenPreferencePageService {
    // Opens the given preferences page
    void openPreferencePage(PreferencePageEnum pageId);

    // Opens the authentication preferences page for the given server type
    void openAuthenticationPreferencePage(ServerType serverType);

    /**
     * Identifies which preferences page to open. Authentication pages for a specific server type
     * go through openAuthenticationPreferencePage instead.
     */
    enum PreferencePageEnum {
        AUTHENTICATION_PAGE,
        PROXY_CONFIGURATION_PAGE,
        RAPID_SCAN_SCA_PAGE,
        RAPID_SCAN_STATIC_PAGE,
        ANALYSIS_SETTINGS_PAGE,
        SOURCES_PAGE
    }
}
