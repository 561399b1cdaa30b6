/*
 * Translates display kinds between the controller's enum, whose constants are CamelCase, and the
 * core scan configuration enum, whose constants are upper snake case, one constant to one constant
 * in each direction. ScanConfigFieldConverter calls both directions when it converts a whole
 * field. A kind that cannot be mapped therefore shows up there as a null kind on the core field,
 * or as the exception from Objects.requireNonNull when going back to the form message. Both
 * switches list the same seven pairs, so a round trip of any listed kind returns the kind it
 * started from.
 */
package com.solnotix.core.models.converters.scan.configuration;

import com.solnotix.controller.services.config.DisplayKind;
import com.solnotix.core.models.converters.TwoWayConverter;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A two way converter between {@code DisplayKind} and {@code com.solnotix.core.scan.configuration.DisplayKind}
 */
public class DisplayKindConverter implements TwoWayConverter<DisplayKind, com.solnotix.core.scan.configuration.DisplayKind> {
    /**
     * Shared by both directions and used only to report kinds that fall to the default branches.
     */
    private static final CSLogger logger = Logger.getLogger(DisplayKindConverter.class.getName());

    /**
     * Converts a {@link DisplayKind} to {@code com.solnotix.core.scan.configuration.DisplayKind}.
     *
     * @param displayKind the display kind
     * @return the {@link com.solnotix.core.scan.configuration.DisplayKind}
     */
    @Override
    public @Nullable com.solnotix.core.scan.configuration.DisplayKind convert(final @NotNull DisplayKind displayKind) {
        // Stays null unless a case below assigns it, so an unmatched kind returns null after the
        // warning instead of throwing.
        com.solnotix.core.scan.configuration.DisplayKind result = null;
        switch (displayKind) {
            case Directory:
                result = com.solnotix.core.scan.configuration.DisplayKind.DIRECTORY;
                break;
            case File:
                result = com.solnotix.core.scan.configuration.DisplayKind.FILE;
                break;
            case MultiSelect:
                result = com.solnotix.core.scan.configuration.DisplayKind.MULTI_SELECT;
                break;
            case Scope:
                result = com.solnotix.core.scan.configuration.DisplayKind.SCOPE;
                break;
            case Source:
                result = com.solnotix.core.scan.configuration.DisplayKind.SOURCE;
                break;
            case SingleSelect:
                result = com.solnotix.core.scan.configuration.DisplayKind.SINGLE_SELECT;
                break;
            case Text:
                result = com.solnotix.core.scan.configuration.DisplayKind.TEXT;
                break;
            // Any controller constant not listed above lands here, and the method logs it and
            // still returns normally.
            default:
                logger.warn("DisplayKind not recognized: " + displayKind);
                break;
        }

        return result;
    }

    /**
     * Converts a {@link com.solnotix.core.scan.configuration.DisplayKind} to {@code DisplayKind}.
     *
     * @param displayKind the display kind
     * @return the {@link DisplayKind}
     */
    @Override
    public @Nullable DisplayKind convertBack(@NotNull com.solnotix.core.scan.configuration.DisplayKind displayKind) {
        // Uses the same null default as convert: for example SCOPE gives Scope, while an unlisted
        // constant returns null.
        DisplayKind result = null;
        switch (displayKind) {
            case DIRECTORY:
                result = DisplayKind.Directory;
                break;
            case FILE:
                result = DisplayKind.File;
                break;
            case MULTI_SELECT:
                result = DisplayKind.MultiSelect;
                break;
            case SCOPE:
                result = DisplayKind.Scope;
                break;
            case SOURCE:
                result = DisplayKind.Source;
                break;
            case SINGLE_SELECT:
                result = DisplayKind.SingleSelect;
                break;
            case TEXT:
                result = DisplayKind.Text;
                break;
            default:
                logger.warn("DisplayKind not recognized: " + displayKind);
                break;
        }

        return result;
    }
}
