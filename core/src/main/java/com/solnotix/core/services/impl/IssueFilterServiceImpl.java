/*
 * Fetches the current user, user search results and saved issue filters from the controller's user
 * and issue services, and asks the issue coordinator to reload a tab's issues. Each
 * future-returning fetch starts on a background thread, looks up the client service through the
 * shared service provider, sends a request tagged with the current analysis context id, and maps
 * the reply into a model. A missing service or an error reply becomes a model that carries an
 * error message instead of an exception. The consumer-taking methods wrap these fetches and pass
 * the mapped result to the consumer in a transform step after the fetch produces it.
 * Configured-source variants take the server type from the configured source, while local variants
 * take a server type or config source directly.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.tool.Error;
import com.solnotix.controller.services.users.GetCurrentUserRequest;
import com.solnotix.controller.services.users.GetCurrentUserResponse;
import com.solnotix.controller.services.users.UsersRequest;
import com.solnotix.controller.services.users.UsersResponse;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.GetIssueFiltersRequest;
import com.solnotix.controller.v1.services.issues.GetIssueFiltersResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.IssuesService;
import com.solnotix.core.controller.UserService;
import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.models.UserInfo;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueFilterService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.ProtoUtils;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Declares no fields; every method looks up its collaborators through getServiceProvider() each
 * time it runs rather than keeping them.
 */
public class IssueFilterServiceImpl extends ProviderBase implements IssueFilterService {

  public IssueFilterServiceImpl(@NotNull ServiceProvider serviceProvider) {
    super(serviceProvider);
  }

  @NotNull
  @Override
  public ListenableFuture<Void> filterIssuesAsync(@NotNull SolnoTixIssuesTab tab) {
    // The sort state is read on the calling thread before the chain starts, so the reload uses the
    // tab's sort state as it was when the filter was requested.
    final IssuesSortState sortState = getServiceProvider().getService(IssuesViewStateService.class).getIssuesSortState(tab);
    final IssueCoordinator issueCoordinator = getServiceProvider().getService(IssueCoordinator.class);

    // The last step throws away the reload result and yields null, which turns the chain into the
    // Void future this method returns.
    return Fluent.beginOnBackgroundThread()
        .thenAsync((ignored) -> issueCoordinator.requestReloadIssuesAsync(sortState, tab))
        .thenAsync((loaded) -> Futures.immediateFuture(null))
        .toFuture();
  }

  @Override
  public void loadCurrentUser(ConfiguredSource configuredSource, Consumer<UserInfo> onCurrentUserAvailable) {
    // The consumer gets whatever getCurrentUser produces, including a UserInfo built from an error
    // message, so it must handle both kinds of result.
    MoreFutures.transformAsync(getCurrentUser(configuredSource), (result) -> {
      onCurrentUserAvailable.accept(result);
      return MoreFutures.immediateNull();
    });
  }

  /**
   * If the controller client has no user service, the first step yields null and the second step
   * turns that into a UserInfo carrying the message "Problem retrieving current user from the
   * server".
   */
  public ListenableFuture<UserInfo> getCurrentUser(ConfiguredSource configuredSource) {
    return Fluent.beginOnBackgroundThread()
        .thenAsync((ignored) -> {
          UserService userService = getServiceProvider().getService(ControllerClientService.class).getUserService().orElse(null);
          if (userService == null) return Futures.immediateFuture(null);
          AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
          GetCurrentUserRequest request = GetCurrentUserRequest.newBuilder()
              .setContextId(contextId)
              .setServerType(configuredSource.getSource().getServerType())
              .build();
          return userService.GetCurrentUser(request);
        })
        .then((GetCurrentUserResponse response) -> {
          if (response == null || response.hasError()) {
            // A null reply has no Error of its own, so one is built here; both failure cases then
            // go through the same UserInfo(String) constructor.
            Error err =  response == null ? Error.newBuilder().setMessage("Problem retrieving current user from the server").build() : response.getError();
            return new UserInfo(err.getMessage());
          }
          return ProtoUtils.convertUserInfo(response.getCurrentUserInfo());
        })
        .toFuture();
  }

  @Override
  public void loadCurrentLocalUser(ServerType serverType, Consumer<UserInfo> onCurrentUserAvailable) {
    MoreFutures.transformAsync(getCurrentLocalUser(serverType), (result) -> {
      onCurrentUserAvailable.accept(result);
      return MoreFutures.immediateNull();
    });
  }

  /**
   * Same request and reply handling as getCurrentUser, except that the caller supplies the server
   * type instead of a configured source.
   */
  public ListenableFuture<UserInfo> getCurrentLocalUser(ServerType serverType) {
    return Fluent.beginOnBackgroundThread()
            .thenAsync((ignored) -> {
              UserService userService = getServiceProvider().getService(ControllerClientService.class).getUserService().orElse(null);
              if (userService == null) return Futures.immediateFuture(null);
              AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
              GetCurrentUserRequest request = GetCurrentUserRequest.newBuilder()
                      .setContextId(contextId)
                      .setServerType(serverType)
                      .build();
              return userService.GetCurrentUser(request);
            })
            .then((GetCurrentUserResponse response) -> {
              if (response == null || response.hasError()) {
                Error err =  response == null ? Error.newBuilder().setMessage("Problem retrieving current user from the server").build() : response.getError();
                return new UserInfo(err.getMessage());
              }
              return ProtoUtils.convertUserInfo(response.getCurrentUserInfo());
            })
            .toFuture();
  }

  @Override
  public void getUsers(ConfiguredSource configuredSource,
                       String searchText,
                       Instant timeOfRequest,
                       Consumer<ControllerGetUsersResponse> onUsersAvailable) {
    // Calls the private three-argument getUsers overload of the same name; the consumer also
    // receives error results, which have an empty user list.
    MoreFutures.transformAsync(getUsers(configuredSource, searchText, timeOfRequest), (result) -> {
      onUsersAvailable.accept(result);
      return MoreFutures.immediateNull();
    });
  }

  @Override
  public void getLocalUsers(ServerType serverType,
                            String searchText,
                            Instant timeOfRequest,
                            Consumer<ControllerGetUsersResponse> onUsersAvailable) {
    // Delegates to the private getLocalUsers overload, which sends the given server type instead
    // of one taken from a configured source.
    MoreFutures.transformAsync(getLocalUsers(serverType, searchText, timeOfRequest), (result) -> {
      onUsersAvailable.accept(result);
      return MoreFutures.immediateNull();
    });
  }

  @Override
  public void refreshIssueFilters(ConfiguredSource configuredSource, Consumer<RemoteFilterModel> onFiltersLoaded) {
    MoreFutures.transformAsync(getIssueFiltersAsync(configuredSource), (result) -> {
      onFiltersLoaded.accept(result);
      return MoreFutures.immediateNull();
    });
  }

  @Override
  public ListenableFuture<RemoteFilterModel> getIssueFiltersAsync(ConfiguredSource configuredSource) {
    return Fluent.beginOnBackgroundThread()
        .thenAsync((loaded) -> {
          IssuesService issueService = getServiceProvider().getService(ControllerClientService.class).getIssuesService().orElse(null);
          // With no issues service, null flows into the next step, which reports it as an error
          // with code 500 and the RemoteFilterInternalError message.
          if (issueService == null) return Futures.immediateFuture(null);
          AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
          GetIssueFiltersRequest.Builder requestBuilder = GetIssueFiltersRequest.newBuilder();
          requestBuilder.setContextId(contextId);
          requestBuilder.setServerType(configuredSource.getSource().getServerType());
          // Unlike the local variant, this request names the server type and source reference, not
          // a config source.
          requestBuilder.setSource(configuredSource.getSource().getReference());
          return issueService.GetIssueFilters(requestBuilder.build());
        })
        .then((response) -> {
          if (response == null) {
            // The three-argument constructor used here pairs the configured source with an error
            // and carries no filters.
            return new RemoteFilterModel(
                configuredSource,
                new RemoteFilterModel.Error(500, Messages.getMessage("RemoteFilterInternalError"))
            );
          }
          // An error reply keeps the server's own error code and message, so it is not folded into
          // the 500 case.
          if (response.hasError()) {
            return new RemoteFilterModel(
                configuredSource,
                new RemoteFilterModel.Error(
                    response.getError().getCode(), response.getError().getMessage()
                )
            );
          }
          List<NamedFilter> namedFilters = ProtoUtils.convertNamedFilters(response.getFiltersList());
          // On success the configured source goes in the third constructor position and the
          // converted filters in the fourth; the other positions stay null.
          return new RemoteFilterModel(
              null,
              null,
              configuredSource,
              namedFilters,
              null
          );
        })
        .toFuture();
  }

  @Override
  public void refreshLocalIssueFilters(ConfigSource source, Consumer<RemoteFilterModel> onFiltersLoaded) {
    MoreFutures.transformAsync(getLocalIssueFiltersAsync(source), (result) -> {
      onFiltersLoaded.accept(result);
      return MoreFutures.immediateNull();
    });
  }

  @Override
  public ListenableFuture<RemoteFilterModel> getLocalIssueFiltersAsync(ConfigSource source) {
    return Fluent.beginOnBackgroundThread()
            .thenAsync((loaded) -> {
              IssuesService issueService = getServiceProvider().getService(ControllerClientService.class).getIssuesService().orElse(null);
              if (issueService == null) return Futures.immediateFuture(null);
              AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
              GetIssueFiltersRequest.Builder requestBuilder = GetIssueFiltersRequest.newBuilder();
              requestBuilder.setContextId(contextId);
              // The request identifies the filters only by config source; the server type is not
              // sent and is read back from the reply below.
              requestBuilder.setConfigSource(source);
              return issueService.GetIssueFilters(requestBuilder.build());
            })
            .then((response) -> {
              if (response == null) {
                // This three-argument constructor takes the config source first and a null server
                // type, because no reply exists to supply one.
                return new RemoteFilterModel(
                        source,
                        null,
                        new RemoteFilterModel.Error(500, Messages.getMessage("RemoteFilterInternalError"))
                );
              }
              if (response.hasError()) {
                return new RemoteFilterModel(
                        source,
                        null,
                        new RemoteFilterModel.Error(
                                response.getError().getCode(), response.getError().getMessage()
                        )
                );
              }
              // The server type that answered comes from the reply and is stored with the filters,
              // since the request did not name one.
              ServerType server = response.getServerType();
              List<NamedFilter> namedFilters = ProtoUtils.convertNamedFilters(response.getFiltersList());
              return new RemoteFilterModel(
                      source,
                      server,
                      null,
                      namedFilters,
                      null
              );
            })
            .toFuture();
  }

  /**
   * The search text is sent as the user filter, and both the search text and the request time are
   * copied into every result, so the consumer can tell which search a reply belongs to.
   */
  private ListenableFuture<ControllerGetUsersResponse> getUsers(ConfiguredSource configuredSource,
                                                                String searchText,
                                                                Instant timeOfRequest) {
    return Fluent.beginOnBackgroundThread()
        .thenAsync((loaded) -> {
          UserService userService = getServiceProvider().getService(ControllerClientService.class).getUserService().orElse(null);
          if (userService == null) return Futures.immediateFuture(null);
          AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
          UsersRequest request = UsersRequest.newBuilder()
              .setContextId(contextId)
              .setServerType(configuredSource.getSource().getServerType())
              .setFilter(UsersRequest.UserFilter.newBuilder().setFilter(searchText).build())
              .build();
          return userService.GetUsers(request);
        })
        .then((UsersResponse response) -> {
          // A missing user service or a null reply gives a result with an empty user list and the
          // message "Problem retrieving users from the server".
          if (response == null) return new ControllerGetUsersResponse(searchText, timeOfRequest, Error.newBuilder().setMessage("Problem retrieving users from the server").build());
          if (response.hasError()) return new ControllerGetUsersResponse(searchText, timeOfRequest, response.getError());
          List<UserInfo> userInfos = new ArrayList<>();
          // Each user is converted in the order the reply lists them.
          response.getUsersList().forEach((user) -> userInfos.add(ProtoUtils.convertUserInfo(user)));
          return new ControllerGetUsersResponse(searchText, timeOfRequest, userInfos, response.getError());
        }).toFuture();
  }

  /**
   * Same flow as the getUsers overload above, but the server type is passed in directly.
   */
  private ListenableFuture<ControllerGetUsersResponse> getLocalUsers (ServerType serverType,
                                                                      String searchText,
                                                                      Instant timeOfRequest) {
    return Fluent.beginOnBackgroundThread()
            .thenAsync((loaded) -> {
              UserService userService = getServiceProvider().getService(ControllerClientService.class).getUserService().orElse(null);
              if (userService == null) return Futures.immediateFuture(null);
              AnalysisContext.Id contextId = getServiceProvider().getService(AnalysisContextService.class).getContextId();
              UsersRequest request = UsersRequest.newBuilder()
                      .setContextId(contextId)
                      .setServerType(serverType)
                      .setFilter(UsersRequest.UserFilter.newBuilder().setFilter(searchText).build())
                      .build();
              return userService.GetUsers(request);
            })
            .then((UsersResponse response) -> {
              if (response == null) return new ControllerGetUsersResponse(searchText, timeOfRequest, Error.newBuilder().setMessage("Problem retrieving users from the server").build());
              if (response.hasError()) return new ControllerGetUsersResponse(searchText, timeOfRequest, response.getError());
              List<UserInfo> userInfos = new ArrayList<>();
              response.getUsersList().forEach((user) -> userInfos.add(ProtoUtils.convertUserInfo(user)));
              return new ControllerGetUsersResponse(searchText, timeOfRequest, userInfos, response.getError());
            }).toFuture();
  }

  /**
   * Result of one user search: the matching users or an error, together with the search text and
   * request time that produced it.
   */
  public static class ControllerGetUsersResponse {
    private final Error error;
    private final List<UserInfo> users;
    private final String searchText;
    private final Instant timeOfRequest;

    /**
     * Error-only results get a new empty list, so getUsersList returns an empty list instead of
     * null for them.
     */
    public ControllerGetUsersResponse(String searchText, Instant timeOfRequest, Error error) {
      this(searchText, timeOfRequest, new ArrayList<>(), error);
    }

    /**
     * Stores the given list reference as it is, without copying it.
     */
    public ControllerGetUsersResponse(String searchText, Instant timeOfRequest, List<UserInfo> users, Error error) {
      this.users = users;
      this.searchText = searchText;
      this.error = error;
      this.timeOfRequest = timeOfRequest;
    }

    public List<UserInfo> getUsersList() {
      return this.users;
    }

    public Error getError() {
      return this.error;
    }

    public String getSearchText() {
      return searchText;
    }

    public Instant getTimeOfRequest() {
      return this.timeOfRequest;
    }
  }
}
