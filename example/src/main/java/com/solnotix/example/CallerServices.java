/*
 * Supplies the IDE-side services that the example's service provider hands to the core.
 * PluginState and the classes after it subclass or implement core abstractions with fixed, logged
 * or empty behaviour. The static factories build java.lang.reflect.Proxy instances for whole
 * interfaces. answeringEmpty logs or observes each call and returns emptyValue for the return
 * type. inMemory turns setter/getter pairs into a shared concurrent map keyed by property name.
 * Both kinds of proxy take their defaults from emptyValue, so a new return type that it doesn't
 * cover yields null.
 */
package com.solnotix.example;

import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.issues.tabs.strategies.TableColumnsProvider;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.tabs.SolnoTixTab;
import com.solnotix.core.models.view.ColumnModel;
import com.solnotix.core.models.view.ErrorStateEnum;
import com.solnotix.core.models.view.StatusViewTabEnum;
import com.solnotix.core.scan.AbstractStatusViewPresenterProvider;
import com.solnotix.core.services.AbstractViewService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.events.AbstractPluginEventService;
import com.solnotix.core.services.feature.FeatureService;
import com.solnotix.core.services.impl.AbstractPluginStateService;
import com.solnotix.core.services.impl.AbstractTelemetryService;
import com.solnotix.core.services.startup.AbstractWorkingDirectoryService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.solnotix.core.services.concurrent.utils.MoreFutures;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * The caller-side services of the example, each in its plainest working form: state in memory, the
 * IDE's widgets, dialogs and popups as lines on the console.
 */
final class CallerServices {

    private static final CSLogger logger = Logger.getLogger(CallerServices.class);

    private CallerServices() {
    }

    /**
     * An IDE UI service (dialog, popup, editor, browser…) that writes each call to the log and answers
     * with an empty value: the example has no widgets.
     */
    static <T> T console(Class<T> ui) {
        // Writes calls with no arguments as "Type.method()" and others with their arguments in
        // brackets, e.g. "Dialogs.show[title, text]".
        return answeringEmpty(ui, (method, args) ->
            logger.info(ui.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.toString(args))));
    }

    /**
     * Builds an instance of the interface type in which every call goes to onCall first and then
     * returns the empty value for its return type.
     */
    static <T> T answeringEmpty(Class<T> type, BiConsumer<Method, Object[]> onCall) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // A proxy sends only equals, hashCode and toString from Object to the handler; equals
            // and hashCode use identity, so each proxy equals only itself, and toString gives the
            // interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                    ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            onCall.accept(method, args);
            return emptyValue(method.getReturnType());
        }));
    }

    /**
     * Each call on the proxy reads or writes a shared map: setX(v) stores under "X", and
     * getX()/isX() read it back.
     */
    static <T> T inMemory(Class<T> state) {
        Map<String, Object> values = new ConcurrentHashMap<>();
        return state.cast(Proxy.newProxyInstance(state.getClassLoader(), new Class<?>[] {state}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.startsWith("set") && args != null) {
                // The last argument that isn't the value names the tab, as in setIssuesSortState(state, tab).
                String key = name.substring(3) + (args.length > 1 ? args[1] : "");
                // ConcurrentHashMap can't hold null values, so setting null removes the entry and
                // the getter falls back to the default.
                if (args[0] == null) {
                    values.remove(key);
                } else {
                    values.put(key, args[0]);
                }
                return null;
            }
            // Only the first argument goes into the getter's key, matching the second argument of
            // the setter.
            String key = name.replaceFirst("^(get|is)", "") + (args == null ? "" : args[0]);
            Object value = values.get(key);
            // An unset sort state reads as IssuesSortState.DEFAULT_SORT instead of the first enum
            // constant or null.
            return value != null ? value
                : method.getReturnType() == IssuesSortState.class ? IssuesSortState.DEFAULT_SORT : emptyValue(method.getReturnType());
        }));
    }

    /**
     * Returns the default a proxy gives for a return type: false, zero, "", an empty list,
     * Optional.empty(), a future completed through MoreFutures.immediateNull(), or an enum's first
     * constant; any other type gives null.
     */
    private static Object emptyValue(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return false;
        } else if (type == int.class || type == long.class) {
            // The casts to Object keep the int branch boxed as Integer; without them the
            // conditional would widen 0 to a Long, which can't be returned for an int.
            return type == int.class ? (Object) 0 : (Object) 0L;
        } else if (type == String.class) {
            return "";
        } else if (type == ImmutableList.class) {
            return ImmutableList.of();
        } else if (type == Optional.class) {
            return Optional.empty();
        } else if (type == ListenableFuture.class) {
            return MoreFutures.immediateNull();
        } else if (type.isEnum()) {
            return type.getEnumConstants()[0];
        }
        return null;
    }

    /**
     * Keeps the plugin's flags in volatile fields, so a write on one thread is seen by reads on
     * others; nothing is saved between runs.
     */
    static class PluginState extends AbstractPluginStateService {
        private volatile boolean analyzeOnChange;
        /**
         * Starts true, so each run of the example is treated as a first install until something
         * clears it.
         */
        private volatile boolean newPluginInstall = true;
        private volatile boolean forceShowWelcomeMessage;
        private volatile boolean forceShowInstalledVersionsMessage;
        /**
         * Starts true, so the warning is on until a caller turns it off.
         */
        private volatile boolean warnBeforeAutoModeCancelsManualScan = true;
        private volatile SolnoTixTab selectedTab;

        @Override
        public void setShouldForceShowWelcomeMessage(boolean shouldForce) {
            forceShowWelcomeMessage = shouldForce;
        }

        @Override
        public void setShouldForceShowInstalledVersionsMessage(boolean shouldForce) {
            forceShowInstalledVersionsMessage = shouldForce;
        }

        @Override
        public void setAnalyzeOnChange(boolean analyzing) {
            analyzeOnChange = analyzing;
        }

        @Override
        public boolean isAnalyzeOnChange() {
            return analyzeOnChange;
        }

        @Override
        public String getCurrentPluginVersionNumber() {
            // Reads Implementation-Version from the manifest of the jar holding ExampleMain; the
            // value is null when there is none, e.g. when the example runs from class folders.
            return ExampleMain.class.getPackage().getImplementationVersion();
        }

        @Override
        public void setIsNewPluginInstall(boolean isNewInstall) {
            newPluginInstall = isNewInstall;
        }

        @Override
        public boolean isNewPluginInstall() {
            return newPluginInstall;
        }

        @Override
        public boolean shouldForceShowWelcomeMessage() {
            return forceShowWelcomeMessage;
        }

        @Override
        public boolean shouldForceShowInstalledVersionsMessage() {
            return forceShowInstalledVersionsMessage;
        }

        @Override
        public boolean getWarnBeforeAutoModeCancelsManualScanPreference() {
            return warnBeforeAutoModeCancelsManualScan;
        }

        @Override
        public void setWarnBeforeAutoModeCancelsManualScanPreference(boolean value) {
            warnBeforeAutoModeCancelsManualScan = value;
        }

        @Override
        public SolnoTixTab getSelectedSolnoTixToolWindowTab() {
            return selectedTab;
        }

        @Override
        public void setSelectedSolnoTixToolWindowTab(SolnoTixTab selectedTab) {
            this.selectedTab = selectedTab;
        }
    }

    /**
     * Adds nothing; all event handling is inherited from AbstractPluginEventService.
     */
    static class PluginEvents extends AbstractPluginEventService {
    }

    /**
     * The tool window's status view (Notifications | Products): the example shows none, so the presenter is
     * bound to whatever view the caller hands in, and an error state only reaches it.
     */
    static class StatusViews extends AbstractStatusViewPresenterProvider {
        StatusViews(@NotNull ServiceProvider serviceProvider) {
            super(serviceProvider);
        }

        @Override
        public void openSelectedNavigationPanel(StatusViewTabEnum selectedTab) {
            // Navigation only reaches the presenter, which must already be bound to a view;
            // nothing is drawn here.
            getPresenter().selectNavigationPanel(selectedTab);
        }

        @Override
        public void showStatusView() {
            logger.info("Status view shown");
        }

        @Override
        public void updateStatusView(ErrorStateEnum error) {
            getPresenter().updateWarningMessage(error);
            // The warning is shown only for RestartRequired and hidden for every other error
            // state, though the message is updated for all of them.
            getPresenter().showOrHideWarningMessage(error == ErrorStateEnum.RestartRequired);
        }
    }

    /**
     * The issue tables' columns, with the widths the example's (absent) table would give them.
     */
    static class TableColumns implements TableColumnsProvider {
        /**
         * Severity and policy-violation columns are 24 wide with empty titles; the titled columns
         * from column() are 200 wide.
         */
        private static final ColumnModel SEVERITY = new ColumnModel(false, true, 24, "", SEVERITY_COLUMN_ID, true);
        private static final ColumnModel POLICY_VIOLATIONS = new ColumnModel(false, true, 24, "", POLICY_VIOLATIONS_ID, true);
        private static final ColumnModel TYPE = column("Type", TYPE_COLUMN_ID);
        private static final ColumnModel LOCATION = column("Location", LOCATION_COLUMN_ID);

        private static ColumnModel column(String title, String id) {
            return new ColumnModel(false, false, 200, title, id, true);
        }

        @Override
        public ImmutableList<ColumnModel> getCodeAnalysisColumns() {
            return ImmutableList.of(SEVERITY, TYPE, LOCATION);
        }

        @Override
        public ImmutableList<ColumnModel> getOpenSourceAnalysisColumns() {
            // The component column is built afresh on each call, while the shared columns are the
            // same instances in every list.
            return ImmutableList.of(SEVERITY, POLICY_VIOLATIONS, column("Component", DOMAIN_COLUMN_ID), LOCATION);
        }

        @Override
        public ImmutableList<ColumnModel> getTeamViewColumns() {
            return ImmutableList.of(SEVERITY, column("CID", CID_COLUMN_ID), TYPE, LOCATION, column("First detected", FIRST_DETECTED_ID));
        }

        @Override
        public ImmutableList<ColumnModel> getLocalViewColumns() {
            // The local view shows the same three columns as code analysis.
            return getCodeAnalysisColumns();
        }

        @Override
        public int getDefaultWidth() {
            // Matches the 200 width that column() gives the titled columns.
            return 200;
        }

        @Override
        public ColumnModel getSeverity() {
            return SEVERITY;
        }

        @Override
        public ColumnModel getPolicyViolations() {
            return POLICY_VIOLATIONS;
        }
    }

    /**
     * Logs tab selection and opening, and leaves the create and open-details steps as no-ops,
     * because the example has no tool window.
     */
    static class Views extends AbstractViewService {
        Views(@NotNull ServiceProvider serviceProvider) {
            super(serviceProvider);
        }

        @Override
        public void selectSolnoTixToolWindowTab(@NotNull SolnoTixTab tab) {
            logger.info("Tool window tab selected: " + tab);
        }

        @Override
        public void openSolnoTixToolWindowTab(@NotNull SolnoTixTab tab) {
            logger.info("Tool window tab opened: " + tab);
        }

        @Override
        public void openIssuesView(SolnoTixIssuesTab tab) {
            logger.info("Issues view opened: " + tab);
        }

        @Override
        public void openContributingDetailsView() {
        }

        @Override
        public void createSASTIssuesView() {
        }

        @Override
        public void createSCAIssuesView() {
        }

        @Override
        public void createTeamView() {
        }

        @Override
        public void createStatusView() {
        }
    }

    static class Telemetry extends AbstractTelemetryService {
        Telemetry(ServiceProvider serviceProvider) {
            super(serviceProvider);
        }

        @Override
        public String getIDEName() {
            // Telemetry reports the IDE as "example" and its version as the running Java version.
            return "example";
        }

        @Override
        protected String getIDEVersion() {
            return System.getProperty("java.version");
        }
    }

    static class WorkingDirectory extends AbstractWorkingDirectoryService {
        WorkingDirectory(@NotNull ServiceProvider serviceProvider) {
            super(serviceProvider);
        }

        @Override
        public boolean migrateWorkingDirectory() {
            return false;
        }
    }

    /**
     * Reads each feature flag from an EnvironmentUtils entry on every call; localViewEnabled
     * follows SOLNOTIX_DESKTOP_ENABLE_BRIDGE.
     */
    static class Features implements FeatureService {
        @Override
        public boolean coverityTeamViewEnabled() {
            return EnvironmentUtils.SOLNOTIX_DESKTOP_COVERITY_TEAM_VIEW.isEnabled();
        }

        @Override
        public boolean coverityFiltersEnabled() {
            return EnvironmentUtils.SOLNOTIX_DESKTOP_ENABLE_COVERITY_FILTER.isEnabled();
        }

        @Override
        public boolean localViewEnabled() {
            return EnvironmentUtils.SOLNOTIX_DESKTOP_ENABLE_BRIDGE.isEnabled();
        }

        @Override
        public boolean isConnectComponentFilterEnabled() {
            return EnvironmentUtils.SOLNOTIX_ENABLE_CONNECT_COMPONENT_FILTER.isEnabled();
        }

        @Override
        public boolean directGuidanceEnabled() {
            return EnvironmentUtils.SOLNOTIX_ENABLE_DIRECT_GUIDANCE.isEnabled();
        }
    }
}
