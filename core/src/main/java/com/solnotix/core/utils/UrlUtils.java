/*
 * Parses strings into URL objects without throwing: null, empty and malformed input all give an
 * empty Optional, and malformed input is also logged as a warning. The run and validity helpers
 * both build on this single parse.
 */
package com.solnotix.core.utils;

import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.function.Consumer;

public class UrlUtils {
    private static final CSLogger logger = Logger.getLogger(UrlUtils.class.getName());

    public static Optional<URL> createUrl(String urlString) {
        try {
            if (Strings.isNullOrEmpty(urlString)) {
                return Optional.empty();
            }

            URL url = new URL(urlString);

            return Optional.of(url);
        } catch (MalformedURLException e) {
            // A malformed string is only logged here, then falls through to the empty Optional
            // below instead of propagating the exception.
            logger.warn("Malformed URL: " + urlString, e);
        }
        return Optional.empty();
    }

    public static boolean createUrlAndRun(String urlString, Consumer<URL> urlConsumer) {
        Optional<URL> url = createUrl(urlString);
        // The consumer runs only on a successful parse; the returned boolean tells the caller
        // whether it ran.
        url.ifPresent(urlConsumer);
        return url.isPresent();
    }

    public static boolean isValidUrl(String urlString) {
        return createUrl(urlString).isPresent();
    }
}
