/*
 * Immutable outcome of the dialog: whether changes were applied, the selection and the stored
 * configurations.
 */
package com.solnotix.core.scan.configuration;

import java.util.List;

public record ScanConfigurationsDialogResult(boolean changesApplied, String selectedConfiguration, List<ScanConfiguration> scanConfigurations) {
}
