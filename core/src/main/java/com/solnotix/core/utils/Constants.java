/*
 * Holds shared string constants: environment variable names, folder and file names, file name
 * patterns, architecture codes and a fixed list of server types. Nothing here is computed.
 */
package com.solnotix.core.utils;

import com.solnotix.controller.ServerType;

import java.util.Arrays;
import java.util.List;

/**
 * Having no enum constants makes this a static holder that cannot be instantiated.
 */
public enum Constants {
	;

	public static final String ENV_BLACKDUCK_HOME = "BLACKDUCK_HOME";
	public static final String ENV_SYNOPSYS_HOME = "SYNOPSYS_HOME";
	public static final String ENV_APP_DATA = "APPDATA";
	public static final String ENV_HOME = "HOME";
	public static final String ENV_SOLNOTIX_DESKTOP_SIGMA_LOCATION = "SOLNOTIX_DESKTOP_SIGMA_LOCATION";
	public static final String ENV_SOLNOTIX_SIGMA_LOG_PATH = "SOLNOTIX_SIGMA_LOG_PATH";

	public static final String FOLDER_NAME_BLACKDUCK_WINDOWS = "BlackDuck";
	public static final String FOLDER_NAME_BLACKDUCK_UNIX = ".blackduck";
	public static final String FOLDER_NAME_DESKTOP = "desktop";
	public static final String FOLDER_NAME_CONTROLLER = "controller";
	public static final String FOLDER_NAME_CONFIG = "config";
	public static final String FOLDER_NAME_PLUGIN = "plugin";
	public static final String FOLDER_NAME_LOGS = "logs";
	public static final String FOLDER_NAME_BINARY = "bin";
	public static final String FOLDER_NAME_LICENSE = "license";

	/**
	 * The {0} slot is meant to be replaced with one argument by the caller.
	 */
	public static final String CONTROLLER_STARTUP_CONFIG_PREFIX = "startup-{0}";

	/**
	 * These three values match the ones ArchUtils.getOSArch returns from its architecture table,
	 * so the two must stay in sync.
	 */
	public static final String OS_ARCH_32 = "32";
	public static final String OS_ARCH_64 = "64";
	public static final String OS_ARM_ARCH_64 = "arm64";

	public static final String JAR_EXTENSION = ".jar";
	public static final String ZIP_EXTENSION = ".zip";

	public static final String CONTROLLER_BINARY_NAME = "controller";

	public static final String CONTROLLER_VERSION_FILE_NAME = "VERSION";


	/**
	 * The base name and the extension on the next line join to form "solnotix_plugin.log".
	 */
	public static final String Logger_FILE_NAME = "solnotix_plugin";
	public static final String Logger_FILE_EXT = ".log";
	public static final String CONTROLLER_STARTUP_CONFIG = "startup-{0}.json";

	/**
	 * The pattern gives a four-digit year, month and day, then a literal quoted T, then 24-hour
	 * hours, minutes and seconds, with no separators.
	 */
	public static final String LOGGING_DATE_PATTERN = "yyyyMMdd'T'HHmmss";

	public static final String CODE_SIGHT_PLUGIN_CONFIG_FILE = "code_sight_plugin.json";

	public static final String WORKING_DIRECTORY = "workingDirectory";
	public static final String TEST_FOLDER_NAME = "testWorkingDirectory";

	public static final String SOLNOTIX_DESKTOP_GRPC_MSG_LIMIT = "SOLNOTIX_DESKTOP_GRPC_MSG_LIMIT";

	/**
	 * Arrays.asList returns a fixed-size list, so add or remove throws
	 * UnsupportedOperationException. It holds exactly four server types.
	 */
	public static final List<ServerType> TEAM_VIEW_SERVERS = Arrays.asList(
			ServerType.Polaris, ServerType.SoftwareRiskManager, ServerType.CoverityConnect, ServerType.CoverityOnPolaris
	);

	public static final String CWE_LINK_TYPE = "CWE";

	/**
	 * Offset between zero-based and one-based indices.
	 */
	public static final int ZERO_BASED_INDEX_OFFSET = 1;
}
