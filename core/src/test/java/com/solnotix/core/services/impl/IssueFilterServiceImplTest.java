/*
 * Checks how IssueFilterServiceImpl turns the controller's GetIssueFilters answers into a
 * RemoteFilterModel, and how its user lookups hand back responses. The service helper builds it
 * over an issues service fake that stores each request in asked and returns the given answer. A
 * null answer makes the client service report no issues service at all. Remote requests carry
 * server type and source reference, while local ones carry a config source and take the server
 * type from the answer.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.IssueSource;
import com.solnotix.controller.ReferenceInfo;
import com.solnotix.controller.RemoteReference;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.tool.Error;
import com.solnotix.controller.services.users.UsersResponse;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.Filter;
import com.solnotix.controller.v1.services.issues.FilterValue;
import com.solnotix.controller.v1.services.issues.GetIssueFiltersRequest;
import com.solnotix.controller.v1.services.issues.GetIssueFiltersResponse;
import com.solnotix.controller.v1.services.issues.NamedFilter;
import com.solnotix.controller.v1.services.issues.SelectionState;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.controller.UserService;
import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.models.RemoteFilterModel.FilterState;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.utils.Messages;
import com.google.common.util.concurrent.Futures;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The filter panels' state as the filter service builds it from the controller's answers, and the user lookups.
 */
@ExtendWith(RunInline.class)
class IssueFilterServiceImplTest {

    /**
     * A Polaris source whose reference id "app" must appear in the remote request.
     */
    private static final ConfiguredSource SOURCE = ConfiguredSource.newBuilder().setId("app").setSource(IssueSource.newBuilder()
        .setServerType(ServerType.Polaris).setReference(RemoteReference.newBuilder().setInfo(ReferenceInfo.newBuilder().setId("app")))).build();
    /**
     * Severity has one of its two values selected and the file text filter has none, which gives
     * the active count of 1 checked below.
     */
    private static final NamedFilter FILTERS = NamedFilter.newBuilder().setId("default").addFilters(Filter.newBuilder().setId("severity")
        .setFilterKind(Filter.FilterKind.MultiSelect).addFilterValue(FilterValue.newBuilder().setId("High").setState(SelectionState.Selected))
        .addFilterValue(FilterValue.newBuilder().setId("Low"))).addFilters(Filter.newBuilder().setId("file").setFilterKind(Filter.FilterKind.Text)).build();

    /**
     * Last request the issues service fake received; every call overwrites it.
     */
    private final AtomicReference<GetIssueFiltersRequest> asked = new AtomicReference<>();

    @Test
    void theServersFiltersBecomeTheModelAndItsErrorsDecideThePanelsState() throws Exception {
        // A clean answer gives ENABLED with the filters in the server's order.
        RemoteFilterModel loaded = service(GetIssueFiltersResponse.newBuilder().addFilters(FILTERS).build()).getIssueFiltersAsync(SOURCE).get();
        assertEquals(ServerType.Polaris, asked.get().getServerType());
        assertEquals("app", asked.get().getSource().getInfo().getId());
        assertEquals(FilterState.ENABLED, loaded.getFilterState());
        assertEquals(List.of("severity", "file"), loaded.getFilterList().get(0).getFilters().stream().map(f -> f.getId()).toList());
        assertEquals(1, loaded.getActiveFilterCount());

        // A 501 error drops the filters sent in the same answer, sets NOT_IMPLEMENTED and keeps
        // the server's text as the model's message.
        RemoteFilterModel notImplemented = service(GetIssueFiltersResponse.newBuilder().addFilters(FILTERS)
            .setError(Error.newBuilder().setCode(501).setMessage("Not here")).build()).getIssueFiltersAsync(SOURCE).get();
        assertEquals(FilterState.NOT_IMPLEMENTED, notImplemented.getFilterState());
        assertEquals(List.of(), notImplemented.getFilterList());
        assertEquals("Not here", notImplemented.getErrorMessage());

        // Without an issues service the model carries the core's internal-error text, yet its
        // filter state stays ENABLED.
        RemoteFilterModel unreachable = service(null).getIssueFiltersAsync(SOURCE).get();
        assertEquals(Messages.getMessage("RemoteFilterInternalError"), unreachable.getErrorMessage());
        assertEquals(FilterState.ENABLED, unreachable.getFilterState());
    }

    @Test
    void localFiltersAreAskedByConfigSourceAndTakeTheServerTypeFromTheAnswer() throws Exception {
        ConfigSource local = ConfigSource.newBuilder().setSource(com.solnotix.controller.services.analysis.FileScanInfo.Source.Manual).build();
        RemoteFilterModel loaded = service(GetIssueFiltersResponse.newBuilder().addFilters(FILTERS).setServerType(ServerType.Polaris).build())
            .getLocalIssueFiltersAsync(local).get();
        assertEquals(local, asked.get().getConfigSource());
        // The local request leaves the server type at UnknownServerType; the model takes Polaris
        // from the answer, the local state is ENABLED and the remote state is NO_SERVER.
        assertEquals(ServerType.UnknownServerType, asked.get().getServerType());
        assertEquals(ServerType.Polaris, loaded.getServerType());
        assertEquals(FilterState.ENABLED, loaded.getLocalFilterState());
        assertEquals(FilterState.NO_SERVER, loaded.getFilterState());

        // A failed local answer leaves the model with no server type and the server's text, while
        // the local state stays ENABLED.
        RemoteFilterModel failed = service(GetIssueFiltersResponse.newBuilder().setError(Error.newBuilder().setCode(503).setMessage("Down")).build())
            .getLocalIssueFiltersAsync(local).get();
        assertNull(failed.getServerType());
        assertEquals("Down", failed.getErrorMessage());
        assertEquals(FilterState.ENABLED, failed.getLocalFilterState());
    }

    @Test
    void aUserSearchThatFailsCarriesNoUsersAndBringsBackItsQuery() {
        // The request time is handed back unchanged with each answer.
        Instant asked = Instant.now();
        List<IssueFilterServiceImpl.ControllerGetUsersResponse> answers = new ArrayList<>();
        // This response lists Ann but also has a 403 error, so the answer drops the users while
        // keeping the error, the search text and the time.
        users(UsersResponse.newBuilder().addUsers(UsersResponse.UserInfo.newBuilder().setDisplayName("Ann"))
            .setError(Error.newBuilder().setCode(403).setMessage("No access")).build()).getUsers(SOURCE, "A", asked, answers::add);
        // A local lookup by server type with no error keeps its one user.
        users(UsersResponse.newBuilder().addUsers(UsersResponse.UserInfo.newBuilder().setDisplayName("Ann")).build())
            .getLocalUsers(ServerType.Polaris, "A", asked, answers::add);
        assertEquals(List.of(), answers.get(0).getUsersList());
        assertEquals(403, answers.get(0).getError().getCode());
        assertEquals("A", answers.get(0).getSearchText());
        assertEquals(asked, answers.get(0).getTimeOfRequest());
        assertEquals(1, answers.get(1).getUsersList().size());
    }

    private IssueFilterServiceImpl service(GetIssueFiltersResponse answer) {
        IssuesService issues = fake(IssuesService.class, Map.of("GetIssueFilters", (Function<Object[], Object>) args -> {
            asked.set((GetIssueFiltersRequest) args[0]);
            return Futures.immediateFuture(answer);
        }));
        // Optional.ofNullable turns a null answer into an empty Optional, so the service finds no
        // issues service to ask.
        return new IssueFilterServiceImpl(services(Map.of(AnalysisContextService.class, context(),
            ControllerClientService.class, fake(ControllerClientService.class, Map.of("getIssuesService", Optional.ofNullable(answer == null ? null : issues))))));
    }

    /**
     * Builds a filter service whose user service fake answers every GetUsers call with the given
     * response.
     */
    private static IssueFilterServiceImpl users(UsersResponse found) {
        UserService users = fake(UserService.class, Map.of("GetUsers", Futures.immediateFuture(found)));
        return new IssueFilterServiceImpl(services(Map.of(AnalysisContextService.class, context(),
            ControllerClientService.class, fake(ControllerClientService.class, Map.of("getUserService", Optional.of(users))))));
    }
}
