/*
 * Looks up a message string by key.
 */
package com.solnotix.core.services;

public interface MessageService {
    String getMessage(String key);
}
