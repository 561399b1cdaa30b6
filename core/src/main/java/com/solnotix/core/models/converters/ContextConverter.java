/*
 * Maps between the request's source-structure context and the core source selection context, in
 * both directions, for the values each side shares.
 */
package com.solnotix.core.models.converters;

import com.solnotix.controller.v1.services.issues.GetIssueSourceStructureRequest;
import com.solnotix.core.issues.models.SourceSelectionContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextConverter implements TwoWayConverter<GetIssueSourceStructureRequest.Context, SourceSelectionContext> {
    @Override
    @Nullable
    public GetIssueSourceStructureRequest.Context convertBack(@NotNull SourceSelectionContext value) {
        return switch (value) {
            case SCAN -> GetIssueSourceStructureRequest.Context.Scan;
            case DIFF -> GetIssueSourceStructureRequest.Context.Diff;
            // Every value other than SCAN and DIFF becomes Remote, so this direction never returns
            // null.
            default -> GetIssueSourceStructureRequest.Context.Remote;
        };
    }

    @Override
    @Nullable
    public SourceSelectionContext convert(GetIssueSourceStructureRequest.@NotNull Context context) {
        return switch (context) {
            case Scan -> SourceSelectionContext.SCAN;
            case Diff -> SourceSelectionContext.DIFF;
            // Remote and every other request context become REMOTE, so this direction never
            // returns null either.
            default -> SourceSelectionContext.REMOTE;
        };
    }
}
