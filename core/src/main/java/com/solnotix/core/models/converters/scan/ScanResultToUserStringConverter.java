/*
 * Turns a scan result into user-facing text that is looked up by key through Messages.
 */
package com.solnotix.core.models.converters.scan;

import com.solnotix.core.models.converters.OneWayConverter;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.utils.Messages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScanResultToUserStringConverter implements OneWayConverter<ScanResult, String> {
    @Override
    @Nullable
    public String convert(@NotNull ScanResult result) {
        return switch (result) {
            // Each key names one result, and the returned text is whatever Messages holds for that
            // key.
            case SUCCEEDED ->Messages.getMessage("ScanResult_UserFriendlyName_Succeeded");
            case FAILED -> Messages.getMessage("ScanResult_UserFriendlyName_Failed");
            case CANCELLED -> Messages.getMessage("ScanResult_UserFriendlyName_Cancelled");
            // Any result without a key gives null.
            default -> null;
        };
    }
}
