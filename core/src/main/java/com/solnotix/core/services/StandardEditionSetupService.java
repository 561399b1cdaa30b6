/*
 * Declares an interface without members, so implementing it requires no methods.
 */
package com.solnotix.core.services;

public interface StandardEditionSetupService {
}
