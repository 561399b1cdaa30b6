/*
 * Reads the JVM's OS name and architecture and turns them into short codes. The OS is detected
 * once, when the class loads, and cached in a static field. The architecture is looked up on every
 * call in a fixed table. The Go-style getters build on both values, and the add* helpers use the
 * cached OS to append Windows file extensions.
 */
package com.solnotix.core.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

/**
 * An enum with no constants serves only as a static holder and can never be instantiated.
 */
public enum ArchUtils {
	;

	public enum OSName {
		UNSUPPORTED,

		WIN,

		LINUX,

		MAC,

		SOLARIS
	}

	public enum OSArch {
		ARCH_32,

		ARCH_64
	}

	static OSName os;

	static{
		os = findOS();
	}

	static Map<String, String> archMap;

	static {
		archMap = new HashMap<>();

		archMap.put("x86", "32");
		archMap.put("i386", "32");
		archMap.put("i486", "32");
		archMap.put("i586", "32");
		archMap.put("i686", "32");

		archMap.put("x86_64", "64");
		archMap.put("amd64", "64");
		
		archMap.put("aarch64", "arm64");

	}

	public static OSName getOSName() {
		return os;
	}


	/**
	 * Checks run in order and the first substring hit wins, so "win" is tested before the Unix
	 * patterns.
	 */
	private static OSName findOS() {
		String name = System.getProperty("os.name").toLowerCase();

		if (name.contains("win")) return OSName.WIN;
		if (name.contains("mac")) return OSName.MAC;
		if (name.contains("nix") || name.contains("nux") || name.contains("aix")) return OSName.LINUX;
		if (name.contains("sunos")) return OSName.SOLARIS;

		return OSName.UNSUPPORTED;
	}

	public static String getOSArch() {
		// Any os.arch value missing from archMap throws, and getGOARCH inherits that exception.
		String arch = archMap.get(SystemUtils.OS_ARCH);
		if (arch == null) {
			throw new IllegalArgumentException("Unknown architecture " + SystemUtils.OS_ARCH);
		}
		return arch;
	}

	public static String getGOOS() {
		OSName osName = ArchUtils.getOSName();

		switch (osName) {
			case WIN:
				return "windows";

			case LINUX:
				return "linux";

			case MAC:
				return "darwin";
		}

		// SOLARIS and UNSUPPORTED fall through and return the enum name unchanged, e.g. "SOLARIS"
		// in upper case.
		return osName.toString();
	}

	public static String getGOARCH() {
		String arch = getOSArch();

		switch (arch) {
		case "32":
			arch = "386";
			break;

		case "64":
			arch = "amd64";
			break;

		case "arm64":
			// "arm64" is kept only on Mac; on any other OS an aarch64 machine yields "amd64".
			if (isMac()) {
				arch = "arm64";
			} else {
				arch = "amd64";
			}
			break;
		}

		return arch;
	}


	public static boolean isWindows() {
		return os == OSName.WIN;
	}

	public static boolean isMac(){
		return os == OSName.MAC;
	}

	public static boolean isLinux() {
		return os == OSName.LINUX;
	}

	public static boolean isSolaris() {
		return os == OSName.SOLARIS;
	}

	public static String addExe(String s){
		// The suffix test is case-sensitive: on Windows "tool" becomes "tool.exe", while elsewhere
		// the string is returned as given.
		if(isWindows() && !s.endsWith(".exe")){
			s = s+".exe";
		}

		return s;
	}

	public static String addBat(String s){
		if(isWindows() && !s.endsWith(".bat")){
			s = s+".bat";
		}

		return s;
	}

	public static String addCmd(String s){
		if(isWindows() && !s.endsWith(".cmd")){
			s = s+".cmd";
		}

		return s;
	}

}
