/*
 * An immutable message shown when there are no results, with a flag for the info icon.
 */
package com.solnotix.core.models.scan;

public record NoResultsMessage(
        String title,
        String description,
        boolean useInfoIcon
) {
}
