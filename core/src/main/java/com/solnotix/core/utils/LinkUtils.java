package com.solnotix.core.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * There is no point duplicating links, so anything that is used in more than a
 * single class should be stored here, with a proper comment
 */
public class LinkUtils {
    /**
     * Link to the Code Sight documentation landing page
     */
    public static final String DOCUMENTATION_LANDING_PAGE_ADDRESS = "https://docs.vendor.example/bundle/solnotix_latest";

    /**
     * These strings are compile-time constants, so their values are copied into every class that
     * uses them, and those classes must be recompiled after a change. The root ends with a slash,
     * so topic paths are appended without a leading one.
     */
    private static final String DOCUMENTATION_PAGE_TOPIC_ROOT = DOCUMENTATION_LANDING_PAGE_ADDRESS + "/page/topics/";

    public static final String DOCUMENTATION_MANUAL_SCANS_ADDRESS = DOCUMENTATION_PAGE_TOPIC_ROOT + "coverity/r_code_sight_issues_sast.html";

    public static final String DOCUMENTATION_GETTING_STARTED_ADDRESS = DOCUMENTATION_PAGE_TOPIC_ROOT + "welcome/c_code_sight_welcome.html";

    /**
     * E-mail link for requesting an SBOM file
     */
    public static final String SBOM_EMAIL_REQUEST = "mailto:sbom_request@vendor.example?subject=Code%20Sight%20SBOM%20Request";

    /**
     * Documentation page for the team view sources configuration
     */
    public static final String TEAM_VIEW_SOURCES_ADDRESS = DOCUMENTATION_PAGE_TOPIC_ROOT + "preferences/r_code_sight_preferences_sources_config.html";

    /**
     * The address given to customers when they reach out for help / feature
     * requests
     */
    public static final String COMMUNITY_PORTAL_ADDRESS = "https://community.vendor.example/s/code-sight-hub";

    /**
     * The address given to customers when they reach out for help / feature
     * requests
     */
    public static final String CONTACT_SUPPORT_ADDRESS = COMMUNITY_PORTAL_ADDRESS;

    /**
     * Troubleshooting article for the working directory migration
     */
    public static final String WORKING_DIRECTORY_MIGRATION_TROUBLESHOOTING = "https://community.vendor.example/s/article/code-sight-vendor-migration-instructions#Troubleshooting";

    /**
     * Root of the vendor website used for internal links for sales and
     * marketing
     */
    public static final String BLACKDUCK_ROOT = "https://www.vendor.example/";

    /**
     * The Polaris product overview page link
     */
    public static final String POLARIS_PRODUCT_PAGE = BLACKDUCK_ROOT + "platform.html";

    /**
     * The Coverity product overview page link
     */
    public static final String COVERITY_PRODUCT_PAGE = BLACKDUCK_ROOT + "static-analysis-tools-sast/coverity.html";

    /**
     * The SCA product overview page link
     */
    public static final String BLACK_DUCK_SCA_PRODUCT_PAGE = BLACKDUCK_ROOT + "software-composition-analysis-tools/vendor-sca.html";

    /**
     * Software Risk Manager product overview page
     */
    public static final String SRM_PRODUCT_PAGE = BLACKDUCK_ROOT + "software-risk-manager.html";

    /**
     * The Code Sight Standard Edition overview page link
     */
    public static final String CSSE_PRODUCT_PAGE = BLACKDUCK_ROOT + "blog/code-sight-standard-edition-for-developers.html";

    /**
     * Code Sight contact sales and external web form address.
     */
    public static final String CONTACT_SALES_ADDRESS_IJ = BLACKDUCK_ROOT + "code-sight/contact-sales.html?utm_medium=referral&utm_source=Trial-MKTPLC_IntelliJ";

    /**
     * The instructions for configuring coverity.conf for connect authentication
     */
    public static final String COVERITY_CONF_INSTRUCTIONS_ADDRESS = "https://community.vendor.example/s/article/How-to-setup-Coverity-Desktop-Analysis-Configuration-File-Coverity-conf";

    /**
     * Documentation page on the SCA server download URL requirements
     */
    public static final String BLACK_DUCK_DOWNLOAD_URL_REQUIREMENTS_ADDRESS = DOCUMENTATION_PAGE_TOPIC_ROOT + "vendor/r_code_sight_cfg_vendor.html";

    /**
     * The troubleshooting article that is linked to customers in the scenario
     * that they cannot authenticate to Connect
     */
    public static final String CODE_SIGHT_AUTHENTICATION_TROUBLESHOOTING_ADDRESS = DOCUMENTATION_PAGE_TOPIC_ROOT + "authenticating/c_authenticating_scan_engines.html";

    /**
     * The URL for the Code Sight eSELA Agreement.
     */
    public static final String CODE_SIGHT_LICENSE_TERMS_URL = "https://www.vendor.example/content/dam/vendor/en-us/legal/esela/2024/eSELA-v2024.2-(NAM)-Approved.pdf";

    /**
     * The documentation page for SIGMA
     */
    public static final String DOC_SIGMA_ADDRESS = DOCUMENTATION_PAGE_TOPIC_ROOT + "coverity/c_code_sight_sigma_intro.html";

    /**
     * Contact Sales URL
     *
     * @param email       optional e-mail added as the utm_term parameter
     * @param trialSource the utm_source parameter value
     * @return the contact sales address
     */
    public static String getContactSalesAddress(String email, String trialSource) {
        // A null or empty email leaves out the utm_term parameter entirely.
        String emailField = "";
        if (StringUtils.isNotEmpty(email)) {
            emailField = "&utm_term=" + email;
        }
        // Parameters are joined as given. For example, email "x" and source "S" give
        // contact-sales.html?utm_medium=referral&utm_term=x&utm_source=S after the root.
        return BLACKDUCK_ROOT + "code-sight/contact-sales.html?utm_medium=referral" + emailField + "&utm_source=" + trialSource;
    }
}
