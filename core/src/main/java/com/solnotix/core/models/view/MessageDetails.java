/*
 * Declares an empty interface, so implementing types need supply no methods.
 */
package com.solnotix.core.models.view;

public interface MessageDetails {
}
