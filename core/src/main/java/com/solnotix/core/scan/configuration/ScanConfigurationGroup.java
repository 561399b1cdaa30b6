/*
 * Groups scan configuration fields under a name with an initial expanded state, and can contain
 * nested child groups, forming a tree. The presenter renders this tree depth first, and the
 * comparer walks two trees in parallel. copy duplicates the whole tree, fields and child groups
 * alike, so an edited copy never shares mutable field values with the original.
 */
package com.solnotix.core.scan.configuration;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ClassCanBeRecord")
public class ScanConfigurationGroup {

    private final String name;
    private final boolean expanded;
    private final List<ScanConfigurationField> fields;
    private final List<ScanConfigurationGroup> children;

    public ScanConfigurationGroup(final String name, final boolean expanded, final List<ScanConfigurationField> fields, final List<ScanConfigurationGroup> children) {
        this.name = name;
        this.expanded = expanded;
        this.fields = fields;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public List<ScanConfigurationField> getFieldsList() {
        return fields;
    }

    public List<ScanConfigurationGroup> getChildrenList() {
        return children;
    }

    public ScanConfigurationGroup copy() {
        ArrayList<ScanConfigurationField> copiedFields = new ArrayList<>();
        for (var field: fields) {
            copiedFields.add(field.copy());
        }
        ArrayList<ScanConfigurationGroup> copiedChildren = new ArrayList<>();
        for (var child: children) {
            copiedChildren.add(child.copy());
        }
        return new ScanConfigurationGroup(name, expanded, copiedFields, copiedChildren);
    }
}
