/*
 * Wraps the in-memory view state in a proxy that answers getScanMode itself. The CODE_ANALYSIS tab
 * gets the SAST scanning mode held in the state, so setting that mode changes the answer; every
 * other tab always gets the mode given to create. All other calls go to the in-memory state.
 */
package com.solnotix.example;

import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.scan.ScanModeV2;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.services.view.IssuesViewStateService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * The caller's view state kept in memory as the example keeps it (a tab never sorted has the default sort), but
 * answering as an IDE's does where the job tests need it: the tabs are in the given scan mode until one is chosen,
 * and the SAST tab's is the one its view last chose.
 */
public final class ScanViewState {

    private ScanViewState() {
    }

    public static IssuesViewStateService create(ScanMode mode) {
        IssuesViewStateService state = CallerServices.inMemory(IssuesViewStateService.class);
        state.setSASTScanningMode(mode);
        // MANUAL maps to ScanModeV2.MANUAL, and any other mode maps to AUTO.
        state.setLocalViewScanMode(mode == ScanMode.MANUAL ? ScanModeV2.MANUAL : ScanModeV2.AUTO);
        return (IssuesViewStateService) Proxy.newProxyInstance(IssuesViewStateService.class.getClassLoader(),
            new Class<?>[] {IssuesViewStateService.class}, (proxy, method, args) -> {
                if (method.getName().equals("getScanMode")) {
                    return args[0] == SolnoTixIssuesTab.CODE_ANALYSIS ? state.getSASTScanningMode() : mode;
                }
                try {
                    return method.invoke(state, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so that callers see the state's own
                    // exception.
                    throw e.getCause();
                }
            });
    }
}
