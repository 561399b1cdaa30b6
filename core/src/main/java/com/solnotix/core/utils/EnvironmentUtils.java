package com.solnotix.core.utils;

import com.solnotix.core.services.PluginConfigurationService;
import com.solnotix.core.services.impl.PluginConfigurationServiceImpl;
import com.solnotix.core.utils.log.Logger;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is intended for basic internal configuration purposes / hard-coded
 * default values while feature flagging can change any of these at runtime,
 * they should be considered "final" default values if they don't have values
 * specified by the environment.
 */
public enum EnvironmentUtils {
/**
 * An enum with no constants serves as a holder that cannot be instantiated; everything in it is
 * static.
 */
;

    /**
     * FeatureFlag looks up the id string, not the field name, as both a system property and an
     * environment variable. Renaming a field changes nothing at runtime; changing an id changes
     * what is read.
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_CONTROLLER_OUTPUT_FILE = new FeatureFlag("SOLNOTIX_DESKTOP_CONTROLLER_OUTPUT_FILE",
            ImmutableSet.of(FeatureOption.HAS_VALUE, FeatureOption.DYNAMIC));

    /**
     * With HAS_VALUE and ENABLED_BY_DEFAULT, isEnabled stays true while the variable is unset.
     * Only setting the id prefixed with "-" to something other than "0" or "false" turns it off.
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_CONTROLLER_USE_TEMP_OUTPUT_FILE = new FeatureFlag("SOLNOTIX_DESKTOP_CONTROLLER_USE_TEMP_OUTPUT_FILE",
            ImmutableSet.of(FeatureOption.HAS_VALUE, FeatureOption.DYNAMIC, FeatureOption.ENABLED_BY_DEFAULT));

    /**
     * HAS_VALUE without a default: isEnabled is true only once a value is set, and getValue is
     * null until then.
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_CONTROLLER_HOME = new FeatureFlag("SOLNOTIX_DESKTOP_CONTROLLER_HOME",
            ImmutableSet.of(FeatureOption.HAS_VALUE, FeatureOption.DYNAMIC));

    /**
     * Coverity team view feature flag (enabled by default)
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_COVERITY_TEAM_VIEW = new FeatureFlag("SOLNOTIX_DESKTOP_COVERITY_TEAM_VIEW",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.ENABLED_BY_DEFAULT).add(FeatureOption.DYNAMIC).build());

    /**
     * Enables filters/suppressions from Connect to be reflected in the Coverity team view analysis
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_ENABLE_COVERITY_FILTER = new FeatureFlag("SOLNOTIX_DESKTOP_ENABLE_CONNECT_FILTERS",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.ENABLED_BY_DEFAULT).add(FeatureOption.DYNAMIC).build());

    /**
     * DEV ONLY
     * Enables quickfix button for sigma-based local/remote views (off by default)
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_DEVELOPER_SIGMA_QUICKFIX = new FeatureFlag("SOLNOTIX_DESKTOP_DEVELOPER_SIGMA_QUICKFIX",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).build());

    /**
     * DEV ONLY
     * Enables the Polaris Eclipse team view (enabled by default)
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_DEVELOPER_ECLIPSE_TEAM_VIEW_POLARIS = new FeatureFlag("SOLNOTIX_DESKTOP_DEVELOPER_ECLIPSE_TEAM_VIEW_POLARIS",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.ENABLED_BY_DEFAULT).build());

    /**
     * DEV ONLY
     * Enables package manager support (off by default)
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_DEVELOPER_ENABLE_PACKAGE_MANAGER = new FeatureFlag("SOLNOTIX_DESKTOP_DEVELOPER_ENABLE_PACKAGE_MANAGER",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).build());

    /**
     * Allows the full scan timer to be skipped, primarily needed for some tests without more complex machinery
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_TEST_SKIP_FULL_SCAN_TIMER = new FeatureFlag("SOLNOTIX_DESKTOP_TEST_SKIP_FULL_SCAN_TIMER");

    /**
     * Allows the welcome message popup to be skipped, which is useful for integration testing various other features
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_TEST_SKIP_WELCOME_MESSAGE = new FeatureFlag("SOLNOTIX_DESKTOP_TEST_SKIP_WELCOME_MESSAGE",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).build());

    /**
     * Allows the installed versions popup to be skipped, which is useful for integration testing various other features
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_TEST_SKIP_INSTALLED_VERSIONS_MESSAGE = new FeatureFlag("SOLNOTIX_DESKTOP_TEST_SKIP_INSTALLED_VERSIONS_MESSAGE",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).build());

    /**
     * Enable the ability to set a custom plugin directory
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_ENABLE_CUSTOM_DIRECTORY = new FeatureFlag("SOLNOTIX_DESKTOP_ENABLE_CUSTOM_DIRECTORY",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).build());

    /**
     * Enables plugin support for HTTP/HTTPS proxy configuration
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_ENABLE_PROXY_SUPPORT = new FeatureFlag("SOLNOTIX_DESKTOP_ENABLE_PROXY_SUPPORT",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).build());
    
    /**
     * Defines the maximum gRPC receive message size, in megabytes
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_GRPC_MSG_LIMIT = new FeatureFlag("SOLNOTIX_DESKTOP_GRPC_MSG_LIMIT",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC, FeatureOption.HAS_VALUE).build(), "250");

    /**
     * Used for Sigma Core onChange check
     */
    public static final FeatureFlag SOLNOTIX_SIGMA_ONCHANGE_INTERVAL = new FeatureFlag("SOLNOTIX_SIGMA_ONCHANGE_INTERVAL",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC, FeatureOption.HAS_VALUE).build(), "250");

    /**
     * Enables overriding the default onChange interval for the Sigma plugin
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_SIGMA_ONCHANGE_INTERVAL = new FeatureFlag("SOLNOTIX_DESKTOP_SIGMA_ONCHANGE_INTERVAL",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC, FeatureOption.HAS_VALUE).build());

    /**
     * Feature flag to gate whether cc_authkey should be used or not
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_ENABLE_CC_AUTHKEY = new FeatureFlag("SOLNOTIX_DESKTOP_ENABLE_CC_AUTHKEY",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).add(FeatureOption.ENABLED_BY_DEFAULT).build());

    /**
     *  Enables Sigma bridging (OFF by default)
     */
    public static final FeatureFlag SOLNOTIX_DESKTOP_ENABLE_BRIDGE = new FeatureFlag("SOLNOTIX_DESKTOP_ENABLE_BRIDGE",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).add(FeatureOption.HAS_VALUE).build());

    /**
     * Enables Connect Component filtering functionality
     */
    public static final FeatureFlag SOLNOTIX_ENABLE_CONNECT_COMPONENT_FILTER = new FeatureFlag("SOLNOTIX_ENABLE_CONNECT_COMPONENT_FILTER",
            ImmutableSet.<FeatureOption>builder().build());

    /**
     * Enables Sigma direct guidance (ON by default)
     */
    public static final FeatureFlag SOLNOTIX_ENABLE_DIRECT_GUIDANCE = new FeatureFlag("SOLNOTIX_ENABLE_DIRECT_GUIDANCE",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).add(FeatureOption.ENABLED_BY_DEFAULT).build());

    /**
     * Overrides the default Polaris URL
     */
    public static final FeatureFlag SOLNOTIX_DEFAULT_POLARIS_URL = new FeatureFlag("SOLNOTIX_DEFAULT_POLARIS_URL",
            ImmutableSet.<FeatureOption>builder().add(FeatureOption.HAS_VALUE).build(),
            "https://polaris.vendor.example");

    /**
     * Enables the Eclipse local view feature
     */
    public static final FeatureFlag SOLNOTIX_DEVELOPER_ECLIPSE_LOCAL_VIEW = new FeatureFlag("SOLNOTIX_DEVELOPER_ECLIPSE_LOCAL_VIEW",
        ImmutableSet.<FeatureOption>builder().add(FeatureOption.DYNAMIC).build());

    /**
     * Get the fully resolved default home path, with environment
     * variables replaced with their actual values
     *
     * @return the default home path
     */
    public static String getDefaultBlackDuckHomePath() {
        // Windows tries APPDATA and then HOME; other systems use HOME. Each lookup falls back to a
        // system property of the same name, and the result gets the OS folder name from
        // getDefaultBlackDuckFolderName appended. For example, HOME=/home/u yields /home/u plus
        // that folder.
        String blackduckHomePath;
        if (ArchUtils.os == ArchUtils.OSName.WIN) {
            blackduckHomePath = EnvironmentUtils.getFirstResolvedEnv("APPDATA", "HOME");
            if (blackduckHomePath != null) {
                // Going through Paths joins with the platform separator, so a trailing separator
                // on the variable is not doubled.
                blackduckHomePath = Paths.get(
                        Paths.get(blackduckHomePath).toString(),
                        "BlackDuck"
                ).toString();
            }
        } else {
            blackduckHomePath = getEnvNoThrow("HOME");
            if (blackduckHomePath != null) {
                blackduckHomePath = Paths.get(
                        Paths.get(blackduckHomePath).toString(),
                        ".blackduck"
                ).toString();
            }
        }
        // Failure is only logged; null, or an empty string, is still returned, so callers must
        // handle it.
        if (blackduckHomePath == null || blackduckHomePath.isEmpty()) {
            Logger.getLogger(EnvironmentUtils.class.getName()).error("Error: Could not resolve path to the default Vendor home directory, likely due to missing environment variable(s) $HOME and / or %APPDATA% (Windows).");
        }
        return blackduckHomePath;
    }

    /**
     * @return BLACKDUCK_HOME | SYNOPSYS_HOME | the default location
     * for this OS
     */
    public static String getBlackDuckHomePath() {
        // An explicit home variable is returned as is, with no folder appended. The first variable
        // wins over the second, and both win over the OS default.
        String blackduckHomePath = getEnvNoThrow("BLACKDUCK_HOME");
        if (blackduckHomePath != null) {
            return blackduckHomePath;
        }

        blackduckHomePath = getEnvNoThrow("SYNOPSYS_HOME");
        if (blackduckHomePath != null) {
            return blackduckHomePath;
        }

        // This can be null when neither home variable, HOME nor APPDATA resolves.
        blackduckHomePath = getDefaultBlackDuckHomePath();

        return blackduckHomePath;
    }

    /**
     * The configured path is used only when the configuration file exists and the path is
     * non-empty. Otherwise it is the home path plus "desktop", for example <home>/desktop.
     */
    public static String getWorkingDirectory() {
        String sysHomePath = null;
        PluginConfigurationService pluginConfigurationService = PluginConfigurationServiceImpl.getInstance();
        if (pluginConfigurationService.pluginConfigurationFileExists()) {
            sysHomePath = pluginConfigurationService.getWorkingDirectoryDesktopPath();
        }
        if (sysHomePath == null || sysHomePath.isEmpty()) {
            sysHomePath = Paths.get(getBlackDuckHomePath(), "desktop").toString();
        }
        return sysHomePath;
    }

    /**
     * This is always nested under the working directory, so a configured working directory also
     * moves the plugin folder.
     */
    public static String getPluginDirectory() {
        return Paths.get(getWorkingDirectory(), "plugin").toString();
    }

    /**
     * This must stay in step with getDefaultBlackDuckHomePath, which repeats these literals when
     * building the default path.
     */
    public static String getDefaultBlackDuckFolderName() {
        if (ArchUtils.os == ArchUtils.OSName.WIN) {
            return "BlackDuck";
        }
        else {
            return ".blackduck";
        }
    }

    /**
     * The flag holds megabytes; the result is bytes.
     */
    public static int getGrpcReceiveLimit() {
        int grpcLimit;
        try {
            grpcLimit = Integer.parseInt(SOLNOTIX_DESKTOP_GRPC_MSG_LIMIT.getValue());
        } catch (NumberFormatException e) {
            // Non-numeric text, including surrounding spaces or an empty string, falls back to the
            // default "250".
            grpcLimit = Integer.parseInt(SOLNOTIX_DESKTOP_GRPC_MSG_LIMIT.getDefaultValue());
        }
        // clamp to whatever the minimum/maximums are
        if (grpcLimit < 4) {
            grpcLimit = 4;
        }
        // The upper bound keeps the byte count inside int range. 1000 MB is 1,048,576,000 bytes,
        // while anything above 2047 MB would overflow.
        if (grpcLimit > 1000) {
            grpcLimit = 1000;
        }
        // For example, the default 250 gives 250 * 1024 * 1024 = 262,144,000 bytes, and the floor
        // of 4 gives 4,194,304.
        return grpcLimit * 1024 * 1024;
    }

    /**
     * @param variable the name of the environment variable to check
     * @return the value of the environment variable if it is non-empty, otherwise the
     * system property of the same name, or null
     */
    private static String getEnvNoThrow(String variable) {
        // A variable that is null, empty or unreadable because of a SecurityException falls back
        // to the system property of the same name. The result can still be null, or empty if the
        // property is empty.
        String sysHomePath = null;
        try {
            sysHomePath = System.getenv(variable);
        } catch (SecurityException e) {
            // we may not have permission to resolve the path
        }

        if (StringUtils.isEmpty(sysHomePath)) {
            sysHomePath = System.getProperty(variable);
        }

        return sysHomePath;
    }

    /**
     * @param names the names of the environment variables to check
     *
     * @return the resolved value of the first non-empty name that resolves to a non-null value, or null if all lookups failed
     */
    public static String getFirstResolvedEnv(String... names) {
        // Null or empty names are skipped. The first name with a non-null result wins even if that
        // result is an empty property value, and later names are then not tried.
        for (String name : names) {
            if (!Strings.isNullOrEmpty(name)) {
                String value = getEnvNoThrow(name);
                if (value != null)
                    return value;
            }
        }

        return null;
    }
}
