/*
 * Decides whether an edited scan configuration differs from its original by walking both trees in
 * parallel. The top-level method checks name, scan type and group count, then hands each pair of
 * groups at the same index to the private overload. That overload checks nested child groups
 * recursively, then compares fields position by position. Order matters throughout, so the same
 * groups or options in a different order count as a change.
 */
package com.solnotix.core.scan.configuration;

import java.util.Objects;

public class ScanConfigurationComparer {

    /**
     * Two nulls are equal and a single null is not; after that, any difference in name, type,
     * group count or any group pair returns false at once.
     */
    public static boolean areEqual(final ScanConfiguration originalScanConfig, final ScanConfiguration modifiedScanConfig) {
        if (originalScanConfig == null && modifiedScanConfig == null) { return true; }

        if (originalScanConfig ==null || modifiedScanConfig == null) { return false; }

        if (!originalScanConfig.getName().equals(modifiedScanConfig.getName())) { return false; }
        if (originalScanConfig.getScanType() != modifiedScanConfig.getScanType()) { return false; }
        if (originalScanConfig.getGroups().size() != modifiedScanConfig.getGroups().size()) { return false; }

        for (int i = 0; i < originalScanConfig.getGroups().size(); i++) {
            var originalGroup = originalScanConfig.getGroups().get(i);
            var modifiedGroup = modifiedScanConfig.getGroups().get(i);
            if (!areEqual(originalGroup, modifiedGroup)) { return false; }
        }

        return true;
    }

    /**
     * Compares name and field count, then recurses into child groups at matching positions, then
     * each field's display kind, value string, per-option selected flags and issue source. Field
     * ids, display names, required flags and hints are not compared.
     */
    private static boolean areEqual(final ScanConfigurationGroup originalGroup, final ScanConfigurationGroup modifiedGroup) {
        if (!originalGroup.getName().equals(modifiedGroup.getName())) { return false; }
        if (originalGroup.getFieldsList().size() != modifiedGroup.getFieldsList().size()) { return false; }

        for (int i = 0; i < originalGroup.getChildrenList().size(); i++) {
            var originalField = originalGroup.getChildrenList().get(i);
            var modifiedField = modifiedGroup.getChildrenList().get(i);
            if (!areEqual(originalField, modifiedField)) { return false; }
        }

        for (int i = 0; i < originalGroup.getFieldsList().size(); i++) {
            var originalField = originalGroup.getFieldsList().get(i);
            var modifiedField = modifiedGroup.getFieldsList().get(i);
            if (originalField.getDisplayKind() != modifiedField.getDisplayKind()) { return false; }
            // The original field's value string must be non-null here, since equals is called on
            // it.
            if (!originalField.getValue().getValue().equals(modifiedField.getValue().getValue())) { return false; }
            // Only the selected flag of each option at the same index is checked; option values
            // and display text are not.
            for (int j = 0; j < originalField.getValue().getChildrenList().size(); j++) {
                var originalOption = originalField.getValue().getChildrenList().get(j);
                var modifiedOption = modifiedField.getValue().getChildrenList().get(j);
                if (originalOption.isSelected() != modifiedOption.isSelected()) { return false; }
            }
            // Objects.equals treats two missing sources as equal and one missing source as a
            // change.
            if (!Objects.equals(originalField.getValue().getIssueSource(), modifiedField.getValue().getIssueSource())) { return false; }
        }

        return true;
    }

}
