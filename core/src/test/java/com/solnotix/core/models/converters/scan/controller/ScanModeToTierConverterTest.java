package com.solnotix.core.models.converters.scan.controller;

import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScanModeToTierConverterTest {
    @Test
    void activeFileIsFastAndOtherModesAreFull() {
        ScanModeToTierConverter converter = new ScanModeToTierConverter();
        assertEquals(RefreshResultsRequest.Tier.Fast, converter.convert(ScanConfig.ScanMode.Mode.ActiveFile));
        assertEquals(RefreshResultsRequest.Tier.Full, converter.convert(ScanConfig.ScanMode.Mode.Unspecified));
    }
}
