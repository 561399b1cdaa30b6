/*
 * Chooses the title and description to show when a results view has no issues. determineMessage
 * checks its conditions in a fixed order: the AUTO-mode prerequisites first, then an active search
 * filter, then the branch-comparison diff type, and finally the message for a truly empty result.
 * The fixed messages are built once, when the class loads. Only the search message is built per
 * call, because it embeds the search text. The boolean third argument is true for every message
 * except the final one.
 */
package com.solnotix.core.utils;

import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.scan.NoResultsMessage;
import com.solnotix.core.models.scan.ScanModeV2;

import java.text.MessageFormat;

public class NoResultsMessageUtils {

    /**
     * These fields are built during class initialization, so a missing bundle key makes the class
     * fail to load rather than fail at call time.
     */
    private static final NoResultsMessage AUTO_MODE_NO_SAST_ENTITLEMENT_MESSAGE = new NoResultsMessage(
            Messages.getMessage("LocalView_NoResults_NoSigmaEntitlementTitle"),
            Messages.getMessage("LocalView_NoResults_NoSigmaEntitlementDescription"),
            true
    );
    private static final NoResultsMessage AUTO_MODE_NO_SIGMA_TOOL_MESSAGE = new NoResultsMessage(
            Messages.getMessage("LocalView_NoResults_NoSigmaToolsTitle"),
            Messages.getMessage("LocalView_NoResults_NoSigmaToolsDescription_Literal"),
            true
    );
    private static final NoResultsMessage AUTO_MODE_NO_FILE_OPEN_MESSAGE = new NoResultsMessage(
            Messages.getMessage("LocalView_NoResults_NoFileTitle"),
            Messages.getMessage("LocalView_NoResults_NoFileDescription"),
            true
    );

    private static final NoResultsMessage BRANCH_COMPARISON_NO_NEW_ISSUES_MESSAGE = new NoResultsMessage(
            Messages.getMessage("LocalView_NoResults_NoNewIssuesTitle"),
            Messages.getMessage("LocalView_NoResults_NoNewIssuesDescription"),
            true
    );

    private static final NoResultsMessage BRANCH_COMPARISON_NO_ABSENT_ISSUES_MESSAGE = new NoResultsMessage(
            Messages.getMessage("LocalView_NoResults_NoAbsentIssuesTitle"),
            Messages.getMessage("LocalView_NoResults_NoAbsentIssuesDescription"),
            true
    );

    private static final NoResultsMessage ACTUALLY_NO_ISSUES_MESSAGE = new NoResultsMessage(
            Messages.getMessage("LocalView_NoResultsTitle"),
            Messages.getMessage("LocalView_NoResultsDescription"),
            false
    );

    public static NoResultsMessage determineMessage(ScanModeV2 scanMode,
                                                    boolean sastEntitled,
                                                    boolean sigmaReadyToScan,
                                                    boolean fileIsOpen,
                                                    String searchString,
                                                    boolean supportsDiffing,
                                                    IssueDiffType issueDiffType
    ) {
        // These checks apply only in AUTO mode, and their order decides which problem is reported.
        // A missing entitlement wins over missing tools, and missing tools win over no open file.
        if (scanMode == ScanModeV2.AUTO) {
            if (!sastEntitled) {
                return AUTO_MODE_NO_SAST_ENTITLEMENT_MESSAGE;
            }
            if (!sigmaReadyToScan) {
                return AUTO_MODE_NO_SIGMA_TOOL_MESSAGE;
            }
            if (!fileIsOpen) {
                return AUTO_MODE_NO_FILE_OPEN_MESSAGE;
            }
        }

        // Both null and "" mean no filter is active. For example, AUTO mode with every
        // prerequisite met and the search text "foo" gives the no-match message with "foo"
        // inserted.
        if (searchString != null && !searchString.isEmpty()) {
            return getSearchStringNotEmptyMessage(searchString);
        }

        // If diffing is unsupported, or the diff type is neither NEW nor ABSENT, the generic
        // message is used.
        if (supportsDiffing) {
            if (issueDiffType == IssueDiffType.NEW) {
                return BRANCH_COMPARISON_NO_NEW_ISSUES_MESSAGE;
            }
            if (issueDiffType == IssueDiffType.ABSENT) {
                return BRANCH_COMPARISON_NO_ABSENT_ISSUES_MESSAGE;
            }
        }

        return ACTUALLY_NO_ISSUES_MESSAGE;
    }


    private static NoResultsMessage getSearchStringNotEmptyMessage(String searchString) {
        // The search text is passed as a format argument, not as part of the pattern, so braces or
        // quotes in it appear literally.
        return new NoResultsMessage(Messages.getMessage("LocalView_NoResults_NoFilterMatchTitle"), MessageFormat.format(Messages.getMessage("LocalView_NoResults_NoFilterMatchDescription"), searchString), true);
    }

}
