package com.solnotix.core.utils;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public class Messages {

    /**
     * Retrieves the message for the given key
     * @param key the key from the messages bundle for retrieving the correct message
     * @return the message for the given key
     */
    @NotNull
    public static String getMessage(String key) {
        // Uses the default locale on every call. A missing key throws MissingResourceException
        // instead of returning null.
        ResourceBundle bundle = ResourceBundle.getBundle("messages/messages");
        return bundle.getString(key);
    }
}
