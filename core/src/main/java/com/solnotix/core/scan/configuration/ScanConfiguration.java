/*
 * Holds one named scan configuration: its type, an ordered list of option groups, an id and a
 * location. Only the name can change after construction, so renaming happens in place. The group
 * list itself is returned live. Presenters edit a deep copy made by copy, and the comparer checks
 * that copy against the original.
 */
package com.solnotix.core.scan.configuration;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ClassCanBeRecord")
public class ScanConfiguration {

    private String name;
    private final ScanConfigType scanConfigType;
    private final List<ScanConfigurationGroup> groups;
    private final String id;
    private final String location;

    public ScanConfiguration(final String name, final ScanConfigType scanConfigType, final List<ScanConfigurationGroup> groups, final String id, final String location) {
        this.name = name;
        this.scanConfigType = scanConfigType;
        this.groups = groups;
        this.id = id;
        this.location = location;
    }

    /**
     * Builds a blank configuration: no scan type, an empty mutable group list, and empty id and
     * location.
     */
    public static ScanConfiguration getDefault(String name) {
        return new ScanConfiguration(name, null, new ArrayList<>(), "", "");
    }

    public String getName() {
        return name;
    }

    public void setName(final String newName) {
        name = newName;
    }

    public ScanConfigType getScanType() {
        return scanConfigType;
    }

    public List<ScanConfigurationGroup> getGroups() {
        return groups;
    }

    public String getId() {
        return id;
    }

    /**
     * Copies each group recursively, so edits to fields or selections in the copy leave this
     * instance unchanged; the name, type, id and location references are reused.
     */
    public ScanConfiguration copy() {
        ArrayList<ScanConfigurationGroup> copiedGroups = new ArrayList<>();
        for (var group: groups) {
            copiedGroups.add(group.copy());
        }
        return new ScanConfiguration(name, scanConfigType, copiedGroups, id, location);
    }

    public String getLocation() {
        return location;
    }
}
