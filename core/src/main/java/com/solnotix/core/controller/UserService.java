/*
 * Declares two asynchronous user lookups, one for a list of users and one for the current user,
 * each returning a ListenableFuture of its response message.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.users.GetCurrentUserRequest;
import com.solnotix.controller.services.users.GetCurrentUserResponse;
import com.solnotix.controller.services.users.UsersRequest;
import com.solnotix.controller.services.users.UsersResponse;
import com.google.common.util.concurrent.ListenableFuture;

public interface UserService {
  ListenableFuture<UsersResponse> GetUsers(UsersRequest usersRequest);

  ListenableFuture<GetCurrentUserResponse> GetCurrentUser(GetCurrentUserRequest getCurrentUserRequest);
}
