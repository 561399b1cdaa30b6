/*
 * Describes an available scan type by name, model type and diffing support.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.core.models.scan.ScanType;

public record ScanConfigType(String name, ScanType type, boolean supportsDiffing) {}
