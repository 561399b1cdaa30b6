/*
 * Keeps a cached Entitlement snapshot and refreshes it whenever startup finishes or a license,
 * tool-state or entitlement-server authentication event arrives. Each refresh asks the
 * controller's registration service for entitlements on a background thread and builds a new
 * Entitlement from the response's products, features and tool info. It then compares the new
 * snapshot with the cached one group by group to collect the EntitlementStateEventFilter values
 * that changed, stores it, and broadcasts an EntitlementStateEvent for those filters. The
 * startupComplete flag is shared by the refresh, the broadcast and resetAsync: the first refresh
 * after construction or reset sets it and may force the products tab or welcome message, and
 * broadcasts are skipped while it is false.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.controller.services.EntitlementInfo;
import com.solnotix.controller.services.FeatureEntitlements;
import com.solnotix.controller.services.GetEntitlementsRequest;
import com.solnotix.controller.services.GetEntitlementsResponse;
import com.solnotix.controller.services.ProductEntitlements;
import com.solnotix.controller.services.ToolInformation;
import com.solnotix.controller.services.ToolStateInfo;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.config.TestServerConnectionResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.RegistrationService;
import com.solnotix.core.models.entitlement.Authentication;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StandardEditionLicenseService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEvent;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventFilter;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventListener;
import com.solnotix.core.services.events.types.license.LicenseStateEvent;
import com.solnotix.core.services.events.types.license.LicenseStateEventFilter;
import com.solnotix.core.services.events.types.license.LicenseStateEventListener;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.toolstate.ToolStateEvent;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventListener;
import com.solnotix.core.services.startup.StartupService;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class EntitlementServiceImpl extends ProviderBase implements EntitlementService, PlugInStateProvider {
    /**
     * False until the first refresh after construction or resetAsync has stored a snapshot; it
     * gates broadcasting and the one-time products-tab and welcome handling.
     */
    private final AtomicBoolean startupComplete = new AtomicBoolean();
    /**
     * All flags are false, the license state is NoLicense and the three authentications are null.
     * Because the cache starts from this value, the first real response changes a group whenever a
     * product in it is entitled or a tool has an Authentication, so that group's filter is
     * broadcast.
     */
    public static final Entitlement NO_ENTITLEMENTS = new Entitlement(false, new StandardEditionLicense(false, false, null, CheckLicenseResponse.LicenseState.NoLicense),
            false, false, false,
            false, false, false, false, null,
            null, null,
            false, false);
    /**
     * Not final because resetAsync swaps in a whole new reference; readers always call get() on
     * the current field value.
     */
    private AtomicReference<Entitlement> entitlement;

    public EntitlementServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        entitlement = new AtomicReference<>(NO_ENTITLEMENTS);
        // Every listener registered here ends in checkEntitlements; the license listener only
        // reacts to the three listed filters, while tool-state events are taken for ALL filters.
        getServiceProvider().getService(PluginEventService.class).addPluginEventListener((LicenseStateEventListener) this::handleLicenseEvent, EnumSet.of(LicenseStateEventFilter.CONTROLLER_LICENSE_MESSAGE,
                LicenseStateEventFilter.VALID_STANDARD_EDITION_LICENSE_IMPORTED,
                LicenseStateEventFilter.SUCCESSFUL_STANDARD_EDITION_REGISTRATION));
        getServiceProvider().getService(PluginEventService.class).addPluginEventListener((ToolStateEventListener) this::handleToolStateEvent, ToolStateEventFilter.ALL);
        getServiceProvider().getService(PluginEventService.class).addPluginEventListener((AuthenticationStateEventListener) this::handleAuthenticationEvent, AuthenticationStateEventFilter.ENTITLEMENT_SERVERS);
        StartupService startupService = serviceProvider.getService(StartupService.class);
        // The first entitlement request is deferred until the startup service calls initialize,
        // not sent from the constructor.
        startupService.subscribeStartupListener(this::initialize);
    }

    private void initialize() {
        checkEntitlements();
    }

    @Override
    public void checkEntitlements() {
        AnalysisContextService acService = getServiceProvider().getService(AnalysisContextService.class);
        PluginStateService pluginStateService = getServiceProvider().getService(PluginStateService.class);
        ProductsCoordinator productsCoordinator = getServiceProvider().getService(ProductsCoordinator.class);
        // Called synchronously before any request is made; the matching
        // productEntitlementCheckComplete is only reached through broadcastEntitlementStateEvents
        // after a response is processed and startupComplete is true.
        productsCoordinator.productEntitlementCheckStarting();
        ControllerClientService controllerClientService = getServiceProvider().getService(ControllerClientService.class);
        // If the controller client has no registration service, nothing further happens; otherwise
        // the request starts on a background thread, and the then step runs once the response
        // future completes.
        controllerClientService.getRegistrationService().ifPresent(regServ ->
                Fluent.beginOnBackgroundThread()
                        .thenAsync(x -> requestEntitlements(regServ, acService))
                        .then((Consumer<GetEntitlementsResponse>) res -> {
                            ProductEntitlements products = res.getProducts();
                            FeatureEntitlements features = res.getFeatures();
                            ToolInformation tools = res.getTools();
                            EntitlementInfo standardEditionEntitlementInfo = products.getSolnoTixStandardEditionEntitlement().getEntitlementInfo();

                            // Each result is null when the tool has no server or connection state
                            // (see getAuthentication), which is why these fields are compared with
                            // Objects.equals below.
                            Authentication bdAuth = getAuthentication(tools.getBlackDuckInfo());
                            Authentication covAuth = getAuthentication(tools.getCoverityInfo());
                            Authentication polarisAuth = getAuthentication(tools.getSigmaInfo());

                            // The constructor is positional and most arguments are booleans, so
                            // this order must match NO_ENTITLEMENTS: standard edition entitlement
                            // and license, two product entitlements, two rapid-scan feature
                            // entitlements, three hasTool flags, three authentications, then two
                            // more product entitlements. Swapping two booleans compiles but
                            // silently mixes up the flags.
                            Entitlement newEntitlement = new Entitlement(standardEditionEntitlementInfo.getEntitled(),
                                    getServiceProvider().getService(StandardEditionLicenseService.class).createLicense(standardEditionEntitlementInfo.getLicense().getIsTrial(), standardEditionEntitlementInfo.getEntitled(), standardEditionEntitlementInfo.getLicense().getExpiry(), standardEditionEntitlementInfo.getLicense().getState()),
                                    products.getCoverityEntitlement().getEntitlementInfo().getEntitled(),
                                    products.getBlackDuckEntitlement().getEntitlementInfo().getEntitled(),
                                    features.getRapidScanScaEntitlement().getInfo().getEntitled(),
                                    features.getRapidScanStaticEntitlement().getInfo().getEntitled(),
                                    tools.getCoverityInfo().hasTool(),
                                    tools.getSigmaInfo().hasTool(),
                                    tools.getBlackDuckInfo().hasTool(),
                                    covAuth, bdAuth, polarisAuth,
                                    products.getPolarisEntitlement().getEntitlementInfo().getEntitled(),
                                    products.getSoftwareRiskManagerEntitlement().getEntitlementInfo().getEntitled());
                            // Starts empty and only gains the groups whose compared fields differ;
                            // when nothing changed the empty set is still passed to
                            // broadcastEntitlementStateEvents.
                            EnumSet<EntitlementStateEventFilter> filter = EnumSet.noneOf(EntitlementStateEventFilter.class);
                            Entitlement currentEntitlement = entitlement.get();
                            // Example: if the cached Coverity authentication is null and the new
                            // one is an Authentication, Objects.equals(null, auth) is false, so
                            // COVERITY is added even if the entitled flags match.
                            if (currentEntitlement.isCoverityEntitled() != newEntitlement.isCoverityEntitled() ||
                                    currentEntitlement.isCoverityReadyToScan() != newEntitlement.isCoverityReadyToScan() ||
                                    !Objects.equals(currentEntitlement.getCoverityAuthentication(), newEntitlement.getCoverityAuthentication())) {
                                filter.add(EntitlementStateEventFilter.COVERITY);
                            }
                            if (currentEntitlement.isBlackDuckEntitled() != newEntitlement.isBlackDuckEntitled() ||
                                    !Objects.equals(currentEntitlement.getBlackDuckAuthentication(), newEntitlement.getBlackDuckAuthentication())) {
                                filter.add(EntitlementStateEventFilter.BLACK_DUCK);
                            }
                            // equals is called on the cached license, which starts as the non-null
                            // license inside NO_ENTITLEMENTS.
                            if (currentEntitlement.isStandardEditionEntitled() != newEntitlement.isStandardEditionEntitled() ||
                                    !currentEntitlement.getStandardEditionLicense().equals(newEntitlement.getStandardEditionLicense())) {
                                filter.add(EntitlementStateEventFilter.STANDARD_EDITION);
                            }
                            if (currentEntitlement.isEntitledToPolaris() != newEntitlement.isEntitledToPolaris() ||
                                    !Objects.equals(currentEntitlement.getPolarisAuthentication(), newEntitlement.getPolarisAuthentication())) {
                                filter.add(EntitlementStateEventFilter.POLARIS);
                            }

                            if (currentEntitlement.isBlackDuckReadyToScan() != newEntitlement.isBlackDuckReadyToScan() ||
                                    currentEntitlement.isSCAEntitled() != newEntitlement.isSCAEntitled()) {
                                // SCA_FEATURE and SAST_FEATURE are sets of filters, hence addAll
                                // rather than add.
                                filter.addAll(EntitlementStateEventFilter.SCA_FEATURE);
                            }
                            if (currentEntitlement.isSigmaReadyToScan() != newEntitlement.isSigmaReadyToScan() ||
                                    currentEntitlement.isSASTEntitled() != newEntitlement.isSASTEntitled()) {
                                filter.addAll(EntitlementStateEventFilter.SAST_FEATURE);
                            }

                            // Stored before the startup check and the broadcast so that
                            // getCachedProductEntitlement in both steps reads the new snapshot.
                            entitlement.set(newEntitlement);

                            // getAndSet makes this block run for exactly one refresh between
                            // construction or resetAsync and the next reset, even if refreshes
                            // overlap.
                            if (!startupComplete.getAndSet(true)) {
                                // With nothing ready to scan and no team-view entitlement, only
                                // the products tab is forced; otherwise the welcome message is
                                // shown once and its flag is cleared so later startups skip it.
                                if (!getCachedProductEntitlement().isAnyProductReadyToScan() && !getCachedProductEntitlement().isEntitledToTeamView()) {
                                    productsCoordinator.forceShowProductsTab();
                                } else if (pluginStateService.shouldForceShowWelcomeMessage()) {
                                    productsCoordinator.forceShowProductsTab();
                                    productsCoordinator.showWelcomeMessage();
                                    pluginStateService.setShouldForceShowWelcomeMessage(false);
                                }
                            }

                            // startupComplete is already true at this point, so the broadcast of
                            // the first refresh is not skipped.
                            broadcastEntitlementStateEvents(filter);
                        })
        );
    }

    /**
     * Returns null for the default instance or when the server or connection state is missing.
     * Otherwise the authenticated flag is true only for Success, so a configured server with a
     * failed connection test yields an Authentication whose flag is false.
     */
    private Authentication getAuthentication(ToolStateInfo tool) {
        if ((tool.equals(ToolStateInfo.getDefaultInstance()) || !tool.hasServer() || !tool.hasServerConnectionState())) {
            return null;
        }
        return new Authentication(tool.getServer().getType(), tool.getServer().getUrl(),
                tool.getServerConnectionState().getServerConnectionStatus() == TestServerConnectionResponse.Status.Success);
    }

    @NotNull
    @Override
    public ListenableFuture<Void> resetAsync() {
        // Restores the initial snapshot, and clearing startupComplete both re-arms the one-time
        // startup handling and blocks broadcasts until the next refresh completes.
        entitlement = new AtomicReference<>(NO_ENTITLEMENTS);
        startupComplete.set(false);
        return MoreFutures.immediateNull();
    }

    @Override
    public Entitlement getCachedProductEntitlement() {
        return entitlement.get();
    }

    @Override
    public Boolean isStartupComplete() {
        return startupComplete.get();
    }

    /**
     * The event's contents are unused; any tool-state change triggers a full re-request.
     */
    private void handleToolStateEvent(ToolStateEvent toolStateEvent) {
        checkEntitlements();
    }

    private void handleAuthenticationEvent(AuthenticationStateEvent authenticationStateEvent) {
        // Installed tool states for the current analysis context are updated before
        // checkEntitlements starts the new request.
        AnalysisContext.Id id = getServiceProvider().getService(AnalysisContextService.class).getContextId();
        getServiceProvider().getService(AnalysisContextObservationService.class).updateStateOfInstalledTools(id);
        checkEntitlements();
    }

    private void handleLicenseEvent(LicenseStateEvent event) {
        checkEntitlements();
    }

    @Override
    public void broadcastEntitlementStateEvents(Set<EntitlementStateEventFilter> filter) {
        // Nothing is sent before startup completes. The event carries the snapshot read on the
        // background thread at send time, which may be newer than the one that produced this
        // filter if another refresh finished in between.
        if (startupComplete.get()) {
            Threading.runOnBackgroundThreadAsync((Function<Void, Void>) unused -> {
                getServiceProvider().getService(PluginEventService.class).notifyPluginEventListenersAsync(new EntitlementStateEvent(getCachedProductEntitlement()), filter);
                getServiceProvider().getService(ProductsCoordinator.class).productEntitlementCheckComplete();
                return null;
            });
        }
    }

    /**
     * The request carries only the current analysis context id; any exception from building or
     * sending it surfaces through the Fluent chain in checkEntitlements.
     */
    private static ListenableFuture<GetEntitlementsResponse> requestEntitlements(RegistrationService registrationService, AnalysisContextService acService)
            throws Exception {
        return registrationService.getEntitlementsRequest(GetEntitlementsRequest.newBuilder()
                .setId(acService.getContextId())
                .build());
    }
}
