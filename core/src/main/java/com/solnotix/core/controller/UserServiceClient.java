/*
 * Implements UserService over a gRPC future stub made once from the given channel; each method
 * hands its request to the stub's lower-camel-case counterpart and returns that future unchanged,
 * so RPC failures arrive through the future.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.users.GetCurrentUserRequest;
import com.solnotix.controller.services.users.GetCurrentUserResponse;
import com.solnotix.controller.services.users.UserServiceGrpc;
import com.solnotix.controller.services.users.UsersRequest;
import com.solnotix.controller.services.users.UsersResponse;
import com.google.common.util.concurrent.ListenableFuture;

import vendor.io.grpc.ManagedChannel;

public class UserServiceClient implements UserService {

  private final UserServiceGrpc.UserServiceFutureStub futureStub;

  /**
   * Package-private; the channel is used but not closed here.
   */
  UserServiceClient(ManagedChannel channel) {
    futureStub = UserServiceGrpc.newFutureStub(channel);
  }

  @Override
  public ListenableFuture<UsersResponse> GetUsers(UsersRequest usersRequest) {
    return futureStub.getUsers(usersRequest);
  }

  @Override
  public ListenableFuture<GetCurrentUserResponse> GetCurrentUser(GetCurrentUserRequest getCurrentUserRequest) {
    return futureStub.getCurrentUser(getCurrentUserRequest);
  }
}
