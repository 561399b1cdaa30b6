/*
 * Feeds each scan converter every listed input and compares the whole output list at once, so a
 * change in any single mapping fails with the full list shown. The converters are plain objects
 * with convert and, where tested, convertBack; none of them needs services. Expected lists that
 * hold null use Arrays.asList, since List.of rejects null elements.
 */
package com.solnotix.core.models.converters.scan;

import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.services.analysis.RefreshStatus.Status;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.tools.ToolType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The converters that turn the controller's scan notifications and scan records into the core's scan events.
 */
class ScanConvertersTest {

    @Test
    void refreshStatusesGiveAStateAndOnlyFinishedOnesAResult() {
        ScanStateConverter states = new ScanStateConverter();
        RefreshStatusToScanResultConverter results = new RefreshStatusToScanResultConverter();
        List<Status> statuses = List.of(Status.UnknownStatus, Status.Queued, Status.Preparing, Status.Running, Status.Finalizing,
            Status.Success, Status.Failed, Status.Cancelled);
        // Preparing, Running and Finalizing all map to RUNNING; Success, Failed and Cancelled all
        // map to COMPLETE; UnknownStatus maps to null.
        assertEquals(Arrays.asList(null, ScanState.QUEUED, ScanState.RUNNING, ScanState.RUNNING, ScanState.RUNNING,
            ScanState.COMPLETE, ScanState.COMPLETE, ScanState.COMPLETE), statuses.stream().map(states::convert).toList());
        // Only the three end statuses give a result, which tells apart the cases that COMPLETE
        // merges.
        assertEquals(Arrays.asList(null, null, null, null, null, ScanResult.SUCCEEDED, ScanResult.FAILED, ScanResult.CANCELLED),
            statuses.stream().map(results::convert).toList());
    }

    @Test
    void scanSourcesAndRecordedResultsMapOnlyTheirKnownValues() {
        ScanModeConverter modes = new ScanModeConverter();
        // Central and UnknownSource have no ScanModeV2, so both map to null.
        assertEquals(Arrays.asList(null, ScanModeV2.AUTO, ScanModeV2.MANUAL, null), Stream.of(FileScanInfo.Source.UnknownSource,
            FileScanInfo.Source.Auto, FileScanInfo.Source.Manual, FileScanInfo.Source.Central).map(modes::convert).toList());
        // Only the two modes that have a source are converted back.
        assertEquals(FileScanInfo.Source.Manual, modes.convertBack(ScanModeV2.MANUAL));
        assertEquals(FileScanInfo.Source.Auto, modes.convertBack(ScanModeV2.AUTO));
        assertEquals(Arrays.asList(null, ScanResult.SUCCEEDED, ScanResult.FAILED, ScanResult.CANCELLED),
            Stream.of(FileScanInfo.Result.Unspecified, FileScanInfo.Result.Succeeded, FileScanInfo.Result.Failed, FileScanInfo.Result.Cancelled)
                .map(new FileScanInfoResultToScanResultConverter()::convert).toList());
    }

    @Test
    void scanTypesConvertBothWaysAndBothCoverityTypesRunOneTool() {
        ScanTypeConverter types = new ScanTypeConverter();
        for (ScanType type : ScanType.values()) {
            // Every ScanType must survive convertBack followed by convert, so any added ScanType
            // needs a mapping in both directions.
            assertEquals(type, types.convert(types.convertBack(type)));
        }
        // Unspecified maps to null.
        assertNull(types.convert(ScanConfig.ScanType.Type.Unspecified));
        ScanTypeToToolTypeConverter tools = new ScanTypeToToolTypeConverter();
        // COVERITY and COVERITY_CLI share ToolType.COVERITY, while POLARIS maps to BRIDGE.
        assertEquals(List.of(ToolType.COVERITY, ToolType.COVERITY, ToolType.BRIDGE, ToolType.SIGMA, ToolType.BLACKDUCK),
            Stream.of(ScanType.COVERITY, ScanType.COVERITY_CLI, ScanType.POLARIS, ScanType.SIGMA, ScanType.BLACK_DUCK).map(tools::convert).toList());
    }
}
