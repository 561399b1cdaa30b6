/*
 * Wraps one upgrade option of a component remediation for display. Most getters pass values
 * straight through. The two text methods fall back to localized default messages when the option
 * carries no text of its own.
 */
package com.solnotix.core.models.issues;

import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import vendor.com.google.protobuf.Timestamp;

public class ComponentRemediation {
    private final com.solnotix.controller.v1.services.analysis.Component.Remediation.UpgradeOption option;

    public ComponentRemediation(com.solnotix.controller.v1.services.analysis.Component.Remediation.UpgradeOption upgradeOption) {
        option = upgradeOption;
    }

    public String getVersion() {
        return option.getVersion();
    }

    public int getVulnerabilityCount() { return option.getVulnerabilityCount(); }

    public Timestamp getReleaseDate() { return option.getReleaseDate(); }

    public boolean isAutoUpdateAvailable() {
        return option.getCanAutoUpdate();
    }

    public String getAutoUpdateNotAvailableMessage() {
        // The default reason is used only when auto-update is unavailable and no reason text was
        // sent. Otherwise the sent text is returned as is, which may be empty when auto-update is
        // available.
        if(!isAutoUpdateAvailable() && option.getAutoUpdateNotAvailableReason().getCannotUpdateMessage().isEmpty()) {
            // The localized default reason is formatted with the localized list of supported
            // package managers as its argument.
            return MessageFormat.format(Messages.getMessage("IssueDetailsComponentFixItAutomaticUpdateNotAvailableDefaultReason"), Messages.getMessage("IssueDetailsComponentFixItSupportedPackageManagers"));
        }
        return option.getAutoUpdateNotAvailableReason().getCannotUpdateMessage();
    }

    public List<String> getManualUpdateAdviceList() {
        // Advice sent with the option wins. Only when it holds none is a new list of two default
        // lines built.
        if (option.getManualUpdateAdviceCount() > 0) {
            return option.getManualUpdateAdviceList();
        }

        List<String> defaultManualUpdateAdviceList = new ArrayList<>();
        // The first default line is formatted with this option's target version. The second line
        // is used as is.
        defaultManualUpdateAdviceList.add(MessageFormat.format(Messages.getMessage("IssueDetailsComponentFixItDefaultManualUpdateAdvice1"), getVersion()));
        defaultManualUpdateAdviceList.add(Messages.getMessage("IssueDetailsComponentFixItDefaultManualUpdateAdvice2"));
        return defaultManualUpdateAdviceList;
    }
}
