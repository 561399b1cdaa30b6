/*
 * Holds plugin flags and UI state behind getter and setter pairs, and sends change events to
 * registered listeners. Callers register a PluginStateChangeListener, and
 * notifyListenersOfStateChange passes each registered listener one PluginStateTypeEnum value
 * naming what changed.
 */
package com.solnotix.core.services;

import com.solnotix.core.models.tabs.SolnoTixTab;

import org.jetbrains.annotations.Nullable;

public interface PluginStateService {
    void setShouldForceShowWelcomeMessage(boolean shouldForce);

    /**
     * Marked for removal, together with its matching getter below.
     */
    @Deprecated(
            forRemoval = true
    )
    void setShouldForceShowInstalledVersionsMessage(boolean shouldForce);

    void setAnalyzeOnChange(boolean analyzing);

    boolean isAnalyzeOnChange();

    String getCurrentPluginVersionNumber();

    void setIsNewPluginInstall(boolean isNewInstall);

    boolean isNewPluginInstall();

    boolean shouldForceShowWelcomeMessage();

    @Deprecated(
            forRemoval = true
    )
    boolean shouldForceShowInstalledVersionsMessage();

    boolean getWarnBeforeAutoModeCancelsManualScanPreference();

    void setWarnBeforeAutoModeCancelsManualScanPreference(boolean value);

    /**
     * Nullable, so callers must handle the case where no selected tab is returned; the setter
     * below also accepts null.
     */
    @Nullable
    SolnoTixTab getSelectedSolnoTixToolWindowTab();

    void setSelectedSolnoTixToolWindowTab(@Nullable SolnoTixTab selectedTab);

    void addPluginStateChangedListener(PluginStateService.PluginStateChangeListener listener);

    void removePluginStateChangedListener(PluginStateService.PluginStateChangeListener listener);

    void notifyListenersOfStateChange(PluginStateService.PluginStateTypeEnum stateType);

    /**
     * Kinds of change passed to listeners: the event carries only this value, with no payload, so
     * a listener decides from it alone what to react to.
     */
    public static enum PluginStateTypeEnum {
        UPDATE_WARNING_MSG,
        ALL_FILES_CLOSED,
        HIDE_BLACKDUCK_POPOVER,
        CONTROLLER_PROXY_STATE_CHANGED,
        LSP_STATE_CHANGED,
        CONTROLLER_STARTUP_FAILED;

        private PluginStateTypeEnum() {
        }
    }

    public interface PluginStateChangeListener {
        void notifyStateChanged(PluginStateService.PluginStateTypeEnum stateType);
    }
}
