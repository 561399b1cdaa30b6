/*
 * Declares the scan header: the presenter registers mode-change and start and stop handlers, and
 * pushes scan mode, running flag, stage text, scan state and entitlement back in.
 */
package com.solnotix.core.issues.views.localView;

import com.solnotix.core.issues.models.ScanConfigDropdownModel;
import com.solnotix.core.issues.views.DropdownOrButtonComponent;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.View;

import java.util.function.Consumer;

public interface LocalViewScanHeader extends View<Model> {
    void updateManualScanControlsState(ScanModeV2 scanModeV2, boolean isScanRunning, String scanStageDescription);

    void setScanModeChangedAction(Consumer<ScanModeV2> scanModeChangedHandler);

    void setScanActions(Runnable startManualScanHandler, Runnable stopManualScanHandler);

    /**
     * Exposes the scan configuration dropdown so the presenter can set its items, actions and text
     * through the DropdownOrButtonComponent methods directly.
     */
    DropdownOrButtonComponent<ScanConfigDropdownModel> getScanConfigDropdownComponent();

    void setScanState(ScanState scanState);

    void setEntitledToScan(boolean isEntitledToScan);
}
