package com.solnotix.stub.controller;

import com.solnotix.controller.ServerConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.tool.Error;
import com.solnotix.controller.services.users.GetCurrentUserRequest;
import com.solnotix.controller.services.users.GetCurrentUserResponse;
import com.solnotix.controller.services.users.UserServiceGrpc;
import com.solnotix.controller.services.users.UsersRequest;
import com.solnotix.controller.services.users.UsersResponse;

import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's UserService. For a server type, the users and the current user are
 * the one signed in to it (after a token sign-in, which names no user, the user the stand-in runs as),
 * or an error when none is. Without a type, the current user is the one the stand-in runs as, and the
 * users are that user and those signed in to servers.
 */
public class UserService extends UserServiceGrpc.UserServiceImplBase {
  private final StubState state;

  public UserService(StubState state) {
    this.state = state;
  }

  @Override
  public void getUsers(UsersRequest request, StreamObserver<UsersResponse> responseObserver) {
    String search = request.getFilter().getFilter().toLowerCase(Locale.ROOT);
    Error problem = ServerStore.notSignedIn(state, request.getServerType());
    if (problem != null) {
      reply(responseObserver, UsersResponse.newBuilder().setError(problem).build());
      return;
    }
    Stream<String> serverUsers = StubStore.userConfig(state)
        .getServers().getAllFields().values().stream()
        .map(server -> ((ServerConfig) server).getCustomized().getAuthInfo().getUserName());
    reply(responseObserver, UsersResponse.newBuilder().addAllUsers((request.getServerType() == ServerType.UnknownServerType
            ? Stream.concat(Stream.of(currentUser()), serverUsers) : Stream.of(currentUser(request.getServerType())))
        .filter(name -> !name.isBlank() && name.toLowerCase(Locale.ROOT).contains(search)).distinct()
        .map(UserService::user).collect(Collectors.toList())).build());
  }

  @Override
  public void getCurrentUser(GetCurrentUserRequest request, StreamObserver<GetCurrentUserResponse> responseObserver) {
    Error problem = ServerStore.notSignedIn(state, request.getServerType());
    reply(responseObserver, problem != null ? GetCurrentUserResponse.newBuilder().setError(problem).build()
        : GetCurrentUserResponse.newBuilder().setCurrentUserInfo(user(currentUser(request.getServerType()))).build());
  }

  private String currentUser(ServerType server) {
    return ConfigurationService.activeServer(state, server).map(s -> s.getAuthInfo().getUserName())
        .filter(name -> !name.isBlank()).orElseGet(UserService::currentUser);
  }

  private static String currentUser() {
    return System.getProperty("user.name");
  }

  private static UsersResponse.UserInfo user(String name) {
    return UsersResponse.UserInfo.newBuilder().setId(name).setDisplayName(name).build();
  }
}
