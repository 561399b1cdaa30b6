package com.solnotix.stub.controller;

import com.solnotix.controller.ServerConfig;
import com.solnotix.controller.UserConfig;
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
 * Stands in for the controller's UserService: the current user is the one the stand-in runs as; the
 * users it knows are that user and the user names of the servers signed in to.
 */
public class UserService extends UserServiceGrpc.UserServiceImplBase {
  private final StubState state;

  public UserService(StubState state) {
    this.state = state;
  }

  @Override
  public void getUsers(UsersRequest request, StreamObserver<UsersResponse> responseObserver) {
    String search = request.getFilter().getFilter().toLowerCase(Locale.ROOT);
    Stream<String> serverUsers = StubStore.read(state.getWorkingDir().resolve(StubStore.USER_CONFIG), UserConfig.getDefaultInstance())
        .getServers().getAllFields().values().stream()
        .map(server -> ((ServerConfig) server).getCustomized().getAuthInfo().getUserName());
    reply(responseObserver, UsersResponse.newBuilder().addAllUsers(Stream.concat(Stream.of(currentUser()), serverUsers)
        .filter(name -> !name.isBlank() && name.toLowerCase(Locale.ROOT).contains(search)).distinct()
        .map(UserService::user).collect(Collectors.toList())).build());
  }

  @Override
  public void getCurrentUser(GetCurrentUserRequest request, StreamObserver<GetCurrentUserResponse> responseObserver) {
    reply(responseObserver, GetCurrentUserResponse.newBuilder().setCurrentUserInfo(user(currentUser())).build());
  }

  private static String currentUser() {
    return System.getProperty("user.name", "");
  }

  private static UsersResponse.UserInfo user(String name) {
    return UsersResponse.UserInfo.newBuilder().setId(name).setDisplayName(name).build();
  }
}
