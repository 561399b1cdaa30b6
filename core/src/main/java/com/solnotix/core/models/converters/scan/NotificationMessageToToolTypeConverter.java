/*
 * Picks the licensed tool type a notification belongs to by asking the message about each tool in
 * turn.
 */
package com.solnotix.core.models.converters.scan;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.converters.OneWayConverter;
import com.solnotix.core.models.messages.NotificationMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationMessageToToolTypeConverter implements OneWayConverter<NotificationMessage, LicensedToolsConfig.Type> {
    @Override
    @Nullable
    public LicensedToolsConfig.Type convert(@NotNull NotificationMessage notification) {
        // The checks run in the order written, so a message matching more than one tool takes the
        // first match; a message matching none gives Unknown.
        if (notification.isSigmaMessage()) return LicensedToolsConfig.Type.Sigma;
        if (notification.isBlackDuckMessage()) return LicensedToolsConfig.Type.Blackduck;
        if (notification.isCoverityMessage()) return LicensedToolsConfig.Type.Coverity;

        return LicensedToolsConfig.Type.Unknown;
    }
}
