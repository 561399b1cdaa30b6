/*
 * Lists the two scan modes, automatic and manual, with no extra data.
 */
package com.solnotix.core.models.scan;

public enum ScanModeV2 {
    AUTO,
    MANUAL
}
