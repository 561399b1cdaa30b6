/*
 * Checks the order in which NoResultsMessageUtils.determineMessage picks the Local View's
 * empty-table message. The message helper passes the mode, entitlement, engine readiness, whether
 * a file is open, the search text, whether a comparison is on, and its diff type. title builds the
 * resource key from which each expected title is read.
 */
package com.solnotix.core.utils;

import com.solnotix.core.models.scan.IssueDiffType;
import com.solnotix.core.models.scan.NoResultsMessage;
import com.solnotix.core.models.scan.ScanModeV2;

import org.junit.jupiter.api.Test;

import static com.solnotix.core.models.scan.IssueDiffType.ABSENT;
import static com.solnotix.core.models.scan.IssueDiffType.ALL;
import static com.solnotix.core.models.scan.IssueDiffType.NEW;
import static com.solnotix.core.models.scan.ScanModeV2.AUTO;
import static com.solnotix.core.models.scan.ScanModeV2.MANUAL;
import static org.junit.jupiter.api.Assertions.*;

/**
 * NoResultsMessageUtils picks the Local View's empty-table message in its priority order.
 */
class NoResultsMessageUtilsTest {

    @Test
    void autoModeReportsEntitlementThenEngineThenOpenFileBeforeTheSearch() {
        // In auto mode each missing step wins over everything after it: no entitlement first, then
        // no engine, then no open file. Only when all three are in place does the search text
        // decide.
        assertEquals(title("NoSigmaEntitlementTitle"), message(AUTO, false, false, false, "pw", true, NEW).title());
        assertEquals(title("NoSigmaToolsTitle"), message(AUTO, true, false, false, "pw", true, NEW).title());
        assertEquals(title("NoFileTitle"), message(AUTO, true, true, false, "pw", true, NEW).title());
        assertEquals(title("NoFilterMatchTitle"), message(AUTO, true, true, true, "pw", true, NEW).title());
    }

    @Test
    void manualModePutsTheSearchBeforeTheBranchComparisonAndElseHasNoIssues() {
        // Manual mode ignores entitlement, engine and file, so the search text wins first and
        // appears in the description.
        NoResultsMessage search = message(MANUAL, false, false, false, "pw", true, NEW);
        assertEquals(title("NoFilterMatchTitle"), search.title());
        assertTrue(search.description().contains("pw"));
        // Without search text, the comparison's diff type picks the title, and a null search
        // counts the same as an empty one.
        assertEquals(title("NoNewIssuesTitle"), message(MANUAL, false, false, false, "", true, NEW).title());
        assertEquals(title("NoAbsentIssuesTitle"), message(MANUAL, false, false, false, null, true, ABSENT).title());
        // No search and no comparison gives the generic title without the info icon. An ALL
        // comparison gives the same message even with every flag set.
        NoResultsMessage none = message(MANUAL, false, false, false, "", false, NEW);
        assertEquals(Messages.getMessage("LocalView_NoResultsTitle"), none.title());
        assertFalse(none.useInfoIcon());
        assertEquals(none, message(MANUAL, true, true, true, "", true, ALL));
    }

    private static NoResultsMessage message(ScanModeV2 mode, boolean entitled, boolean sigmaReady, boolean fileOpen, String search,
                                            boolean diffing, IssueDiffType diff) {
        return NoResultsMessageUtils.determineMessage(mode, entitled, sigmaReady, fileOpen, search, diffing, diff);
    }

    private static String title(String key) {
        return Messages.getMessage("LocalView_NoResults_" + key);
    }
}
