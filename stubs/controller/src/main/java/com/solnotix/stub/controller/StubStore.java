package com.solnotix.stub.controller;

import com.solnotix.controller.UserConfig;
import com.solnotix.controller.services.tool.Error;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import vendor.com.google.protobuf.Message;
import vendor.com.google.protobuf.util.JsonFormat;
import vendor.io.grpc.stub.StreamObserver;

/**
 * Stands in for the controller's settings storage: protobuf messages kept as JSON files under the
 * working directory (one lock for all), plus the services' shared reply helpers.
 */
final class StubStore {
  static final String USER_CONFIG = "user-config.json";
  static final String WORKSPACE_CONFIG = "workspace-config.json";
  static final String TOOLS = "tools.json";

  private StubStore() {
  }

  @SuppressWarnings("unchecked")
  static synchronized <T extends Message> T read(Path file, T defaultInstance) {
    if (!Files.exists(file)) {
      return defaultInstance;
    }
    try {
      Message.Builder builder = defaultInstance.newBuilderForType();
      JsonFormat.parser().merge(Files.readString(file), builder);
      return (T) builder.build();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static synchronized void write(Path file, Message message) {
    try {
      Files.createDirectories(file.getParent());
      Files.write(file, JsonFormat.printer().print(message).getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static synchronized <T extends Message> void update(Path file, T defaultInstance, UnaryOperator<T> change) {
    write(file, change.apply(read(file, defaultInstance)));
  }

  static UserConfig userConfig(StubState state) {
    return read(state.file(USER_CONFIG), UserConfig.getDefaultInstance());
  }

  static Error error(String message) {
    return Error.newBuilder().setMessage(message).build();
  }

  static <T> void reply(StreamObserver<T> responseObserver, T response) {
    responseObserver.onNext(response);
    responseObserver.onCompleted();
  }
}
