package com.solnotix.example;

import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.services.view.IssuesViewStateService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * The caller's view state kept in memory as the example keeps it, but answering as an IDE's does where the
 * job tests need it: the SAST tab's scan mode is the one its view last chose, and a tab never sorted has the
 * default sort (getIssuesSortState is @NotNull).
 */
public final class ScanViewState {

    private ScanViewState() {
    }

    public static IssuesViewStateService create() {
        IssuesViewStateService state = CallerServices.inMemory(IssuesViewStateService.class);
        return (IssuesViewStateService) Proxy.newProxyInstance(IssuesViewStateService.class.getClassLoader(),
            new Class<?>[] {IssuesViewStateService.class}, (proxy, method, args) -> {
                if (method.getName().equals("getScanMode") && args[0] == SolnoTixIssuesTab.CODE_ANALYSIS) {
                    return state.getSASTScanningMode();
                }
                try {
                    Object value = method.invoke(state, args);
                    return value == null && method.getReturnType() == IssuesSortState.class ? IssuesSortState.DEFAULT_SORT : value;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }
}
