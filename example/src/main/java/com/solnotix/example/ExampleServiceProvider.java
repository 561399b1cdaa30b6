/*
 * Answers the core's service lookups in two tiers. getServiceImpl first asks each of the core's
 * factories in list order, passing this provider so a factory can look up further services through
 * it. Only when every factory returns null does it fall back to the caller-side suppliers that the
 * constructor registers. Those suppliers are lambdas, so a caller-side service is built when it is
 * looked up, not when the provider is constructed. getProvidersImpl answers provider-list queries
 * with one entry for PlugInStateProvider and an empty list for every other type.
 */
package com.solnotix.example;

import com.solnotix.core.controller.ControllerClientServiceFactory;
import com.solnotix.core.controller.ControllerExtractionServiceFactory;
import com.solnotix.core.controller.factory.ControllerPathServiceFactory;
import com.solnotix.core.editor.service.EditorEventServiceFactory;
import com.solnotix.core.issues.services.IssueSourcesServiceFactory;
import com.solnotix.core.issues.services.LocalViewScansCoordinatorFactory;
import com.solnotix.core.issues.services.SourceConfigurationLoaderFactory;
import com.solnotix.core.models.issues.tabs.strategies.IssuesTabStrategyProviderFactory;
import com.solnotix.core.models.issues.tabs.strategies.TableColumnsProvider;
import com.solnotix.core.models.products.strategies.ProductStrategyProviderFactory;
import com.solnotix.core.scan.IssueCoordinatorFactory;
import com.solnotix.core.scan.NotificationsCoordinatorFactory;
import com.solnotix.core.scan.ProductsCoordinatorFactory;
import com.solnotix.core.scan.ScanServiceFactory;
import com.solnotix.core.scan.ScansCoordinatorFactory;
import com.solnotix.core.scan.service.ScanStateServiceFactory;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.MessageService;
import com.solnotix.core.services.NotificationPopupService;
import com.solnotix.core.services.OpenPreferencePageService;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ProgressNotificationService;
import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.TelemetryService;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.ViewService;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.feature.FeatureService;
import com.solnotix.core.services.impl.AnalysisContextObservationServiceFactory;
import com.solnotix.core.services.impl.AuthenticationServiceFactory;
import com.solnotix.core.services.impl.BlackDuckComponentUpdateServiceFactory;
import com.solnotix.core.services.impl.BlackDuckDetailsViewStateServiceFactory;
import com.solnotix.core.services.impl.BuildToolConfigurationServiceFactory;
import com.solnotix.core.services.impl.CaptureConfigurationServiceFactory;
import com.solnotix.core.services.impl.CertificateDialogStateServiceFactory;
import com.solnotix.core.services.impl.ConfigurationServiceFactory;
import com.solnotix.core.services.impl.ContributingDetailPresenterProviderFactory;
import com.solnotix.core.services.impl.EntitlementServiceFactory;
import com.solnotix.core.services.impl.EventSelectionServiceFactory;
import com.solnotix.core.services.impl.IssueFilterServiceFactory;
import com.solnotix.core.services.impl.IssueSelectionServiceFactory;
import com.solnotix.core.services.impl.IssueSortServiceFactory;
import com.solnotix.core.services.impl.IssueTabServiceFactory;
import com.solnotix.core.services.impl.IssueTriageServiceFactory;
import com.solnotix.core.services.impl.IssuesPresenterProviderFactory;
import com.solnotix.core.services.impl.ServiceProviderStateProvider;
import com.solnotix.core.services.impl.ServiceProviderStateProviderFactory;
import com.solnotix.core.services.impl.StandardEditionLicenseServiceFactory;
import com.solnotix.core.services.impl.StateResetServiceFactory;
import com.solnotix.core.services.impl.StateUpdateServiceFactory;
import com.solnotix.core.services.impl.ToolSetupEventServiceFactory;
import com.solnotix.core.services.impl.ToolStateServiceFactory;
import com.solnotix.core.services.impl.AbstractServiceProvider;
import com.solnotix.core.services.scan.ScanConfigurationServiceFactory;
import com.solnotix.core.services.startup.StartupServiceFactory;
import com.solnotix.core.services.startup.WorkingDirectoryService;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.services.view.SigmaErrorService;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.core.utils.timer.TimerProviderFactory;
import com.solnotix.core.utils.validators.WorkingDirectoryPathValidatorFactory;
import com.solnotix.core.wrapper.factory.ClipboardWrapperFactory;
import com.solnotix.core.wrapper.factory.FileWrapperFactory;
import com.solnotix.core.wrapper.factory.FilesWrapperFactory;
import com.solnotix.core.wrapper.factory.SystemWrapperFactory;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * The caller's registry: every service that one of the core's factories creates, plus the caller-side
 * services that this run needs, each in its plainest working form.
 */
public class ExampleServiceProvider extends AbstractServiceProvider {

    /**
     * Static and immutable, so every provider instance asks the same factory objects. The list
     * order is the lookup order: the first factory that returns a non-null service for a type
     * wins, so a type that two factories could make always comes from the earlier one.
     */
    private static final List<ProviderFactory> FACTORIES = List.of(
        new ControllerClientServiceFactory(), new ControllerExtractionServiceFactory(), new ControllerPathServiceFactory(),
        new EditorEventServiceFactory(), new IssueSourcesServiceFactory(), new LocalViewScansCoordinatorFactory(),
        new SourceConfigurationLoaderFactory(), new IssuesTabStrategyProviderFactory(), new ProductStrategyProviderFactory(),
        new IssueCoordinatorFactory(), new NotificationsCoordinatorFactory(), new ProductsCoordinatorFactory(),
        new ScanServiceFactory(), new ScansCoordinatorFactory(), new ScanStateServiceFactory(),
        new AnalysisContextObservationServiceFactory(), new AuthenticationServiceFactory(),
        new BlackDuckComponentUpdateServiceFactory(), new BlackDuckDetailsViewStateServiceFactory(),
        new BuildToolConfigurationServiceFactory(), new CaptureConfigurationServiceFactory(),
        new CertificateDialogStateServiceFactory(), new ConfigurationServiceFactory(),
        new ContributingDetailPresenterProviderFactory(), new EntitlementServiceFactory(), new EventSelectionServiceFactory(),
        new IssueFilterServiceFactory(), new IssueSelectionServiceFactory(), new IssueSortServiceFactory(),
        new IssueTabServiceFactory(), new IssueTriageServiceFactory(), new IssuesPresenterProviderFactory(),
        new ServiceProviderStateProviderFactory(), new StandardEditionLicenseServiceFactory(), new StateResetServiceFactory(),
        new StateUpdateServiceFactory(), new ToolSetupEventServiceFactory(), new ToolStateServiceFactory(),
        new ScanConfigurationServiceFactory(), new StartupServiceFactory(), new TimerProviderFactory(),
        new WorkingDirectoryPathValidatorFactory(), new ClipboardWrapperFactory(), new FileWrapperFactory(),
        new FilesWrapperFactory(), new SystemWrapperFactory());

    /**
     * Keyed by the interface the core asks for. Each supplier runs again every time getServiceImpl
     * reaches it, so this map keeps no built instance of its own. It is filled only in the
     * constructor and only read after that.
     */
    private final Map<Class<?>, Supplier<?>> callerServices = new HashMap<>();

    /**
     * Only the analysis-context supplier captures the project folder. The other entries capture
     * this provider before its construction ends, but none of them runs until a later lookup
     * reaches it.
     */
    public ExampleServiceProvider(@NotNull File projectFolder) {
        // Built on lookup with both the registry and the project folder, so the analysis context
        // gets this provider as well as the folder it is for.
        callerServices.put(AnalysisContextService.class, () -> new ExampleAnalysisContextService(this, projectFolder));
        callerServices.put(PluginStateService.class, CallerServices.PluginState::new);
        callerServices.put(PluginEventService.class, CallerServices.PluginEvents::new);
        // The issues view state comes from CallerServices.inMemory, the same in-memory form that
        // ScanViewState wraps in the tests.
        callerServices.put(IssuesViewStateService.class, () -> CallerServices.inMemory(IssuesViewStateService.class));
        callerServices.put(ViewService.class, () -> new CallerServices.Views(this));
        callerServices.put(TelemetryService.class, () -> new CallerServices.Telemetry(this));
        callerServices.put(WorkingDirectoryService.class, () -> new CallerServices.WorkingDirectory(this));
        callerServices.put(FeatureService.class, CallerServices.Features::new);
        callerServices.put(TableColumnsProvider.class, CallerServices.TableColumns::new);
        callerServices.put(StatusViewPresenterProvider.class, () -> new CallerServices.StatusViews(this));
        // Each interface in this list gets the console form that CallerServices.console builds for
        // the type it is registered under.
        for (Class<?> ui : List.of(DialogService.class, EditorService.class, NotificationPopupService.class,
            ProgressNotificationService.class, OpenPreferencePageService.class, WebBrowserService.class, MessageService.class,
            UiComponentFactory.class, UrlService.class, SigmaErrorService.class)) {
            // The enhanced for gives each pass its own effectively final ui, so each lambda builds
            // the console form of the type it is stored under, not of the last type in the list.
            callerServices.put(ui, () -> CallerServices.console(ui));
        }
    }

    @Override
    protected <T> T getServiceImpl(@NotNull Class<T> clazz) {
        // A factory answers null for a type it does not make, so a lookup of a caller-side type
        // goes through the whole list before the map is consulted. A map entry for a type that
        // some factory also makes is never reached.
        for (ProviderFactory factory : FACTORIES) {
            T service = factory.create(clazz, this);
            if (service != null) {
                return service;
            }
        }
        // clazz.cast checks the built object against the key it was stored under, so a supplier
        // that builds the wrong type fails here with ClassCastException. A type that neither tier
        // knows yields null.
        Supplier<?> callerService = callerServices.get(clazz);
        return callerService == null ? null : clazz.cast(callerService.get());
    }

    /**
     * Each call builds a new ServiceProviderStateProvider over this registry, so two calls return
     * two distinct instances. The cast only satisfies the generic type, since the comparison has
     * already matched.
     */
    @Override
    protected <T> @NotNull ImmutableList<T> getProvidersImpl(@NotNull Class<T> clazz) {
        // The registry's own state is the one PlugInStateProvider; the caller offers no build, capture or
        // remediation providers.
        return clazz == PlugInStateProvider.class ? ImmutableList.of(clazz.cast(new ServiceProviderStateProvider(this))) : ImmutableList.of();
    }
}
