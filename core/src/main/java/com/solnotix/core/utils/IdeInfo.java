package com.solnotix.core.utils;

/**
 * Provides information on the Host that is using the plugin.
 */
public class IdeInfo {
    /**
     * This is never instantiated; the public static fields start null until assigned.
     */
    private IdeInfo() {}

    public static String name = null;

    public static String version = null;

    public static String build = null;
}
