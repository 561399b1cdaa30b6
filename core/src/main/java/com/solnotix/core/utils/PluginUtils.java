/*
 * Provides string helpers that trim version text to major.minor.hotfix and shorten text from the
 * left to fit a measured width.
 */
package com.solnotix.core.utils;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class PluginUtils {
    public static String extractVersionNumber(String fullVersionString) {
        String version = fullVersionString;

        if (version == null) {
            return "";
        }

        // extract the major.minor.hotfix if present, otherwise returns full string
        // if it's -SNAPSHOT or beta etc
        if (version.indexOf('-') > 0) {
            // A hyphen only counts after the first character, so "1.2.3-SNAPSHOT" becomes "1.2.3"
            // while a leading "-" is kept.
            version = fullVersionString.substring(0, fullVersionString.indexOf("-"));
        }

        if (StringUtils.countMatches(version, ".") > 2) {
            String[] splitString = StringUtils.split(fullVersionString, ".");
            return splitString[0] + "." + splitString[1] + "." + splitString[2];
        }

        return version;
    }

    @Deprecated
    public static String leftDotShortenString(String text, int width, Function<String, Integer> calculateStringSize) {
        if (StringUtils.isEmpty(text) || width <= 0) {
            return "";
        }

        if (calculateStringSize.apply(text) <= width) {
            return text;
        }

        // Text that does not fit in three units or fewer is replaced by that many dots, with no
        // text shown.
        if (width <= 3) {
            return StringUtils.repeat(".", width);
        }

        StringBuilder afterDots = new StringBuilder();
        String dots = "...";

        int i = 0;

        // Characters are taken from the end for as long as "..." plus the kept suffix still fits.
        // If each character measures one unit, "abcdefgh" at width 6 gives "...fgh".
        while (i < text.length() && calculateStringSize.apply(dots + afterDots + text.charAt(text.length() - i - 1)) <= width) {
            afterDots.insert(0, text.charAt(text.length() - i - 1));
            i ++;
        }

        return dots + afterDots;
    }
}
