package com.solnotix.core.models.tabs;

import org.jetbrains.annotations.Nullable;

public enum SolnoTixIssuesTab {

    @Deprecated(forRemoval = true)
    CODE_ANALYSIS,

    @Deprecated(forRemoval = true)
    OPEN_SOURCE_ANALYSIS,

    LOCAL_VIEW,

    TEAM_VIEW;

    /**
     * Maps each constant to the SolnoTixTab of the same name, and null to null.
     * SolnoTixTab.STATUS has no counterpart here, so the reverse mapping can return null.
     */
    @Nullable
    public static SolnoTixTab ToSolnoTixTab(@Nullable SolnoTixIssuesTab solnoTixIssuesTab) {
        if (solnoTixIssuesTab == null) {
            return null;
        }

        switch (solnoTixIssuesTab) {
            case CODE_ANALYSIS:
                return SolnoTixTab.CODE_ANALYSIS;

            case OPEN_SOURCE_ANALYSIS:
                return SolnoTixTab.OPEN_SOURCE_ANALYSIS;

            case LOCAL_VIEW:
                return SolnoTixTab.LOCAL_VIEW;

            case TEAM_VIEW:
                return SolnoTixTab.TEAM_VIEW;

            default:
                return null;
        }
    }
}
