/*
 * Sends telemetry events, with or without a list of data points, and switches whether telemetry is
 * enabled.
 */
package com.solnotix.core.services;

import com.solnotix.controller.services.telemetry.TrackRequest;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public interface TelemetryService {
    void showTelemetryEnablementUnsetMessage();

    void track(TrackRequest.Event event);

    void track(TrackRequest.Event event, List<TrackRequest.Data> data);

    void updateTelemetryEnablement(boolean enabled);

    /**
     * StringUtils.isEmpty is true for both null and "", so either becomes "Undefined"; a blank
     * value such as " " is not empty and is kept as is.
     */
    static TrackRequest.Data newDatapoint(TrackRequest.Data.Key key, String value) {
        if (StringUtils.isEmpty(value)) {
            value = "Undefined";
        }

        return TrackRequest.Data.newBuilder().setKey(key).setValue(value).build();
    }

    String getIDEName();
}
