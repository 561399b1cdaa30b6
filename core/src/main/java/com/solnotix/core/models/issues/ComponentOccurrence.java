/*
 * Wraps one component occurrence and eagerly builds its chain of parent occurrences. The
 * constructor wraps the parent, which recursively wraps its own parent, and so on. It also walks
 * the raw chain upward to find the topmost ancestor and counts the steps taken. Remediation
 * getters turn an unset upgrade option into null. Path and line come from the occurrence's
 * location.
 */
package com.solnotix.core.models.issues;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class ComponentOccurrence {
    private final com.solnotix.controller.v1.services.analysis.Component.ComponentOccurrence componentOccurrence;
    private final ComponentOccurrence parentOccurrence;
    private final ComponentOccurrence rootParentOccurrence;
    /**
     * Distance from this occurrence to its topmost ancestor: 0 with no parent, 1 when the parent
     * has no parent, and 2 for a chain A→B→C.
     */
    private final int rootParentLevel;

    public ComponentOccurrence(com.solnotix.controller.v1.services.analysis.Component.ComponentOccurrence componentOccurrence) {
        this.componentOccurrence = componentOccurrence;
        // The parent counts as absent only when it equals the default instance, so a parent that
        // is set but empty is treated as no parent.
        if (Objects.equals(componentOccurrence.getParentComponent(), com.solnotix.controller.v1.services.analysis.Component.ComponentOccurrence.getDefaultInstance())) {
            parentOccurrence = null;
            rootParentOccurrence = null;
            rootParentLevel = 0;
        } else {
            // Recursion builds the whole parent chain, with one wrapper per level.
            parentOccurrence = new ComponentOccurrence(componentOccurrence.getParentComponent());

            int tempRootParentLevel = 1;
            // Trace for A→B→C: tempRoot starts at B, moves to C and raises the level to 2. C is
            // then wrapped again as a separate object from the one inside the parent chain.
            if (componentOccurrence.getParentComponent().hasParentComponent()) {
                com.solnotix.controller.v1.services.analysis.Component.ComponentOccurrence tempRoot = componentOccurrence.getParentComponent();
                while (tempRoot.hasParentComponent()) {
                    tempRoot = tempRoot.getParentComponent();
                    tempRootParentLevel++;
                }

                rootParentOccurrence = new ComponentOccurrence(tempRoot);
            } else {
                // With a single parent, the root is that same wrapper instance.
                rootParentOccurrence = parentOccurrence;
            }

            rootParentLevel = tempRootParentLevel;
        }
    }

    public ComponentOccurrence getParent() {
        return parentOccurrence;
    }

    public ComponentOccurrence getRootParent() {
        return rootParentOccurrence;
    }

    public String getNameAndVersion() {
        // Joins name and version with one space, e.g. "lodash 4.17.20".
        return new StringBuilder().append(componentOccurrence.getName()).append(" ").append(componentOccurrence.getVersion()).toString();
    }

    public String getRootParentNameAndVersion() {
        if (rootParentOccurrence != null) {
            return rootParentOccurrence.getNameAndVersion();
        }
        return null;
    }

    public com.solnotix.controller.v1.services.analysis.Component.ReferenceStyle getReferenceStyle() {
        return componentOccurrence.getReferenceStyle();
    }

    @Nullable
    public ComponentRemediation getSuggestedUpgrade() {
        com.solnotix.controller.v1.services.analysis.Component.Remediation.UpgradeOption upgrade =
                componentOccurrence.getRemediation().getSuggestedUpgrade();
        // An unset suggested upgrade reads as the default instance and yields null, which is why
        // callers must handle the @Nullable result.
        if (Objects.equals(upgrade, com.solnotix.controller.v1.services.analysis.Component.Remediation.UpgradeOption.getDefaultInstance())) {
            return null;
        }
        return new ComponentRemediation(upgrade);
    }

    @Nullable
    public ComponentRemediation getLatestVersion() {
        com.solnotix.controller.v1.services.analysis.Component.Remediation.UpgradeOption upgrade =
                componentOccurrence.getRemediation().getLatest();
        if (Objects.equals(upgrade, com.solnotix.controller.v1.services.analysis.Component.Remediation.UpgradeOption.getDefaultInstance())) {
            return null;
        }
        return new ComponentRemediation(upgrade);
    }

    public List<String> getNoUpgradeAdviceList() {
        return componentOccurrence.getRemediation().getNoUpgradeUpdateAdviceList();
    }

    public int getRootParentLevel() {
        return rootParentLevel;
    }

    public String getOccurrenceId() { return componentOccurrence.getOccurrenceId().getId(); }

    public String getFilePath() {
        return componentOccurrence.getLocation().getPath();
    }

    public int getLineNumber() {
        return componentOccurrence.getLocation().getLineNumber();
    }
}
