/*
 * Holds the editable value of a configuration field: a string value, optional child options with
 * selected flags, and an optional issue source. Text-like fields change value through
 * setTextValue. Select fields keep their options as children and change them through
 * updateSelection. Source fields store the chosen IssueSource. copy duplicates the option tree so
 * selections can be edited independently.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.controller.IssueSource;

import java.util.ArrayList;
import java.util.List;

public class ScanConfigurationValue {

    private final String id;
    private String value;
    private final List<ScanConfigurationValue> children;
    private IssueSource issueSource;
    private final String displayValue;
    private boolean selected;

    public ScanConfigurationValue(final String id, final String value, final String displayValue, final boolean selected, final List<ScanConfigurationValue> children, final IssueSource issueSource) {
        this.id = id;
        this.value = value;
        this.displayValue = displayValue;
        this.selected = selected;
        this.children = children;
        this.issueSource = issueSource;
    }

    public List<ScanConfigurationValue> getChildrenList() {
        return children;
    }

    public IssueSource getIssueSource() {
        return issueSource;
    }

    public void setIssueSource(final IssueSource source) {
        issueSource = source;
    }

    /**
     * Child options are copied recursively, while the same IssueSource object is passed to the
     * copy; the presenter replaces rather than mutates it, so the copy and original stay separate.
     */
    public ScanConfigurationValue copy() {
        ArrayList<ScanConfigurationValue> copiedChildren = new ArrayList<>();
        for (var child: children) {
            copiedChildren.add(child.copy());
        }
        return new ScanConfigurationValue(id, value, displayValue, selected, copiedChildren, issueSource);
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setTextValue(final String newValue) {
        this.value = newValue;
    }

    /**
     * Matches options by value string and sets each match's flag to the incoming one. For example,
     * an incoming option with value "b" and selected true selects every child whose value is "b";
     * with no match, nothing changes.
     */
    public void updateSelection(final ScanConfigurationValue valueOption) {
        for (var option: children) {
            // Calls equals on each child's value, so child values must be non-null.
            if (option.getValue().equals(valueOption.getValue())) {
                option.setSelected(valueOption.isSelected());
            }
        }
    }

    private void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getId() {
        return id;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
