/*
 * Defines the view's tabs. Each tab stores a base title that is looked up through Messages when
 * the enum loads. The enum converts to and from SolnoTixIssuesTab, a displayed tab title or a
 * position index. fromTabName and getTabNameBase both rely on the stored base title, while
 * fromIndex uses a fixed order in which LOCAL_VIEW has no index.
 */
package com.solnotix.core.models.tabs;

import com.solnotix.core.utils.Messages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum SolnoTixTab {

    @Deprecated(forRemoval = true)
    CODE_ANALYSIS(Messages.getMessage("SASTIssuesViewTitle_NoCount")),

    @Deprecated(forRemoval = true)
    OPEN_SOURCE_ANALYSIS(Messages.getMessage("SCAIssueViewTitle_NoCount")),

    LOCAL_VIEW(Messages.getMessage("LocalView_Title_NoCount")),
    TEAM_VIEW(Messages.getMessage("TeamViewTitle_NoCount")),
    STATUS(Messages.getMessage("StatusViewTitle_NoCount"));

    /**
     * Title with no count suffix; fromTabName uses it as a prefix when matching displayed titles.
     */
    private final String tabNameBase;

    SolnoTixTab(final String baseTitle) {
        tabNameBase = baseTitle;
    }

    /**
     * STATUS has no SolnoTixIssuesTab counterpart, so it maps to null, as null does.
     */
    @Nullable
    public static SolnoTixIssuesTab toSolnoTixIssuesTab(@Nullable SolnoTixTab solnoTixTab) {
        if (solnoTixTab == null) {
            return null;
        }

        switch (solnoTixTab) {
            case CODE_ANALYSIS:
                return SolnoTixIssuesTab.CODE_ANALYSIS;

            case OPEN_SOURCE_ANALYSIS:
                return SolnoTixIssuesTab.OPEN_SOURCE_ANALYSIS;

            case LOCAL_VIEW:
                return SolnoTixIssuesTab.LOCAL_VIEW;

            case TEAM_VIEW:
                return SolnoTixIssuesTab.TEAM_VIEW;

            default:
                return null;
        }
    }

    @Nullable
    public static SolnoTixTab fromTabName(@NotNull final String tabName) {
        // values() runs in declaration order, so a displayed title with text after the base, such
        // as a count, still matches its constant; if one base title were a prefix of another, the
        // earlier constant would win.
        for (SolnoTixTab solnoTixTab : SolnoTixTab.values()) {
            if (tabName.startsWith(solnoTixTab.tabNameBase)) {
                return solnoTixTab;
            }
        }

        return null;
    }

    @Nullable
    public static SolnoTixTab fromIndex(final int index) {
        // Positions 0 to 3 map to CODE_ANALYSIS, OPEN_SOURCE_ANALYSIS, TEAM_VIEW and STATUS.
        // LOCAL_VIEW has no index, and any other value, including negatives, gives null.
        switch (index) {
            case 0:
                return CODE_ANALYSIS;
            case 1:
                return OPEN_SOURCE_ANALYSIS;
            case 2:
                return TEAM_VIEW;
            case 3:
                return STATUS;
            default:
                return null;
        }
    }

    public String getTabNameBase() {
        return tabNameBase;
    }
}
