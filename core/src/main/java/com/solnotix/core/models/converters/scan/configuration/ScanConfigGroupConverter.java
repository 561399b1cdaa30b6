/*
 * Converts scan configuration groups, which form a tree of named, expandable sections holding
 * fields, between the controller form message and the core model. Each direction maps the group's
 * own fields through ScanConfigFieldConverter and then calls itself on every child. The whole
 * subtree is copied in one call, and the nesting depth of the groups sets the recursion depth.
 */
package com.solnotix.core.models.converters.scan.configuration;

import com.solnotix.controller.services.config.ScanForm;
import com.solnotix.core.models.converters.TwoWayConverter;
import com.solnotix.core.scan.configuration.ScanConfigurationField;
import com.solnotix.core.scan.configuration.ScanConfigurationGroup;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A two way converter between {@code ScanForm.ConfigGroup} and {@code ScanConfigurationGroup}
 */
public class ScanConfigGroupConverter implements TwoWayConverter<ScanForm.ConfigGroup, ScanConfigurationGroup> {

    /**
     * Converts a {@link ScanForm.ConfigGroup} to {@code ScanConfigurationGroup}.
     *
     * @param configGroup the config group
     * @return the {@link ScanConfigurationGroup}
     */
    @Override
    public @Nullable ScanConfigurationGroup convert(final @NotNull ScanForm.ConfigGroup configGroup) {
        final ScanConfigFieldConverter fieldConverter = new ScanConfigFieldConverter();
        // Field order is kept, since a stream map collected to a list preserves encounter order;
        // an empty field list gives an empty list.
        final List<ScanConfigurationField> fields = configGroup.getFieldsList().stream().map(fieldConverter::convert).collect(Collectors.toList());
        // Recurses into each child; a leaf group has no children, which ends the recursion with an
        // empty list.
        final List<ScanConfigurationGroup> thisGroup = configGroup.getChildrenList().stream().map(this::convert).collect(Collectors.toList());

        final ScanConfigurationGroup result = new ScanConfigurationGroup(configGroup.getName(), configGroup.getExpanded(), fields, thisGroup);
        return result;
    }

    /**
     * Converts a {@link ScanConfigurationGroup} to {@code ScanForm.ConfigGroup}.
     *
     * @param group the group
     * @return the {@link ScanForm.ConfigGroup}
     */
    @Override
    public @Nullable ScanForm.ConfigGroup convertBack(final @NotNull ScanConfigurationGroup group) {
        // Rebuilds the message bottom-up: fields and children are converted back before build, so
        // each child message is complete when it is added.
        final ScanForm.ConfigGroup scanConfigGroup = ScanForm.ConfigGroup.newBuilder()
            .setName(group.getName())
            .setExpanded(group.getExpanded())
            .addAllFields(group.getFieldsList().stream().map(field -> new ScanConfigFieldConverter().convertBack(field)).collect(Collectors.toList()))
            .addAllChildren(group.getChildrenList().stream().map(this::convertBack).collect(Collectors.toList()))
            .build();

        return scanConfigGroup;
    }
}
