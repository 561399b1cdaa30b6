/*
 * Stream observer that can cancel its own call: the client installs a cancel function at call
 * start, and until then cancel does nothing.
 */
package com.solnotix.core.controller;

import java.util.function.Consumer;

import vendor.io.grpc.stub.StreamObserver;

public abstract class CancellingStreamObserver<T> implements StreamObserver<T> {

	private Consumer<String> cancellingFunc;

	void setCancellingFunc(Consumer<String> cancellingFunc) {
		this.cancellingFunc = cancellingFunc;
	}

	public void cancel(String reason) {
		if (cancellingFunc != null) {
			cancellingFunc.accept(reason);
		}
	}

}
