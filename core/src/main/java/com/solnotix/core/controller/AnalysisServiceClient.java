/*
 * Implements AnalysisService over one gRPC channel. The constructor builds three stubs on it: a
 * blocking stub for synchronous calls and iterator streams, a future stub for the Async methods,
 * and a private cancelable stub for observer streams. Iterator streams are wrapped so that errors
 * end iteration instead of throwing. The cancelable stub creates each ClientCall itself, so it can
 * hand the observer a function that cancels exactly that call.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.NotificationMessage;
import com.solnotix.controller.services.analysis.CancelRequest;
import com.solnotix.controller.services.analysis.CancelResponse;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.services.analysis.GetFileScanInfoRequest;
import com.solnotix.controller.services.analysis.GetResultsRequest;
import com.solnotix.controller.services.analysis.MonitorEventNotificationRequest;
import com.solnotix.controller.services.analysis.MonitorResultsNotification;
import com.solnotix.controller.services.analysis.MonitorResultsRequest;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.controller.services.analysis.RefreshResultsResponse;
import com.solnotix.controller.services.analysis.StatusRequest;
import com.solnotix.controller.services.analysis.StatusResponse;
import com.solnotix.controller.services.analysis.SyncAnalysisContextRequest;
import com.solnotix.controller.services.analysis.SyncAnalysisContextResponse;
import com.solnotix.controller.v1.services.analysis.AnalysisServiceGrpc;
import com.solnotix.controller.v1.services.analysis.GetResultsResponse;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.function.Consumer;

import vendor.io.grpc.CallOptions;
import vendor.io.grpc.Channel;
import vendor.io.grpc.ClientCall;
import vendor.io.grpc.ManagedChannel;
import vendor.io.grpc.stub.AbstractStub;
import vendor.io.grpc.stub.ClientCalls;

public class AnalysisServiceClient implements AnalysisService {

	/**
	 * Upper bound on one outgoing message for the blocking context sync: 50 * 1024 * 1024 =
	 * 52,428,800 bytes. A larger request fails instead of being sent.
	 */
	public static final int GRPC_OUTBOUND_BUFFER_SIZE = 50 * 1024 * 1024;

	private final AnalysisServiceGrpc.AnalysisServiceBlockingStub blockingStub;
	private final CancelableAnalysisServiceStub asyncStub;
	private final AnalysisServiceGrpc.AnalysisServiceFutureStub futureStub;

	/**
	 * Hand-written streaming stub that keeps a reference to each ClientCall it starts, so the
	 * observer can cancel that call later.
	 */
	private static final class CancelableAnalysisServiceStub extends AbstractStub<CancelableAnalysisServiceStub> {

		private CancelableAnalysisServiceStub(Channel channel) {
			super(channel);
		}

		private CancelableAnalysisServiceStub(Channel channel, CallOptions callOptions) {
			super(channel, callOptions);
		}

		/**
		 * AbstractStub uses build to produce a copy whenever a with... option such as a deadline
		 * is applied, so the copy keeps this subclass and its streaming methods.
		 */
		@Override
		protected CancelableAnalysisServiceStub build(Channel channel, CallOptions callOptions) {
			return new CancelableAnalysisServiceStub(channel, callOptions);
		}

		void getResults(GetResultsRequest request, CancellingStreamObserver<GetResultsResponse> responseObserver) {

			ClientCall<GetResultsRequest, GetResultsResponse> call = getChannel().newCall(AnalysisServiceGrpc.getGetResultsMethod(), getCallOptions());

			// The cancel function is installed before the call starts, so an observer that cancels
			// from its first onNext already has it. The cause passed is null, so only the reason
			// string accompanies the cancellation.
			responseObserver.setCancellingFunc((s) -> call.cancel(s, null));
			ClientCalls.asyncServerStreamingCall(call, request, responseObserver);
		}

		void monitorResults(MonitorResultsRequest request, CancellingStreamObserver<MonitorResultsNotification> responseObserver) {
			ClientCall<MonitorResultsRequest, MonitorResultsNotification> call = getChannel().newCall(AnalysisServiceGrpc.getMonitorResultsMethod(), getCallOptions());

			responseObserver.setCancellingFunc((s) -> call.cancel(s, null));
			ClientCalls.asyncServerStreamingCall(call, request, responseObserver);
		}

		void monitorEventNotifications(MonitorEventNotificationRequest request, CancellingStreamObserver<NotificationMessage> responseObserver) {
			ClientCall<MonitorEventNotificationRequest, NotificationMessage> call = getChannel().newCall(AnalysisServiceGrpc.getMonitorEventNotificationsMethod(), getCallOptions());

			responseObserver.setCancellingFunc((s) -> call.cancel(s, null));
			ClientCalls.asyncServerStreamingCall(call, request, responseObserver);
		}
	}

	/**
	 * All three stubs share the given channel, so shutting it down affects every calling style at
	 * once.
	 */
	AnalysisServiceClient(ManagedChannel channel) {
		this.blockingStub = AnalysisServiceGrpc.newBlockingStub(channel);
		this.asyncStub = new CancelableAnalysisServiceStub(channel);
		this.futureStub = AnalysisServiceGrpc.newFutureStub(channel);
	}

	@Override
	public SyncAnalysisContextResponse syncAnalysisContext(SyncAnalysisContextRequest request) {
		// Only this blocking sync adds gzip compression and the raised outbound limit. The options
		// apply to a derived stub for this one call and leave blockingStub unchanged.
		// syncAnalysisContextAsync goes through the future stub without them.
		return blockingStub.withCompression("gzip").withMaxOutboundMessageSize(GRPC_OUTBOUND_BUFFER_SIZE).syncAnalysisContext(request);
	}

	@Override
	public RefreshResultsResponse refreshResults(RefreshResultsRequest request) {
		return blockingStub.refreshResults(request);
	}

	@Override
	public StatusResponse getStatus(StatusRequest request) {
		return blockingStub.getStatus(request);
	}

	@Override
	public CancelResponse cancelJobs(CancelRequest request) {
		return blockingStub.cancel(request);
	}

	@Override
	public Iterator<GetResultsResponse> getResults(GetResultsRequest request) {
		// Wrapping the blocking iterator makes a failed stream look the same as one that ended
		// normally.
		return new NonThrowingIterator<>(blockingStub.getResults(request));
	}

	@Override
	public Iterator<FileScanInfo> getFileScanInfo(GetFileScanInfoRequest request) {
		return new NonThrowingIterator<>(blockingStub.getFileScanInfo(request));
	}

	@Override
	public Iterator<MonitorResultsNotification> monitorResults(MonitorResultsRequest request) {
		return new NonThrowingIterator<>(blockingStub.monitorResults(request));
	}

	@Override
	public ListenableFuture<SyncAnalysisContextResponse> syncAnalysisContextAsync(SyncAnalysisContextRequest request) {
		return futureStub.syncAnalysisContext(request);
	}

	@Override
	public ListenableFuture<RefreshResultsResponse> refreshResultsAsync(RefreshResultsRequest request) {
		return futureStub.refreshResults(request);
	}

	@Override
	public ListenableFuture<StatusResponse> getStatusAsync(StatusRequest request) {
		return futureStub.getStatus(request);
	}

	@Override
	public ListenableFuture<CancelResponse> cancelJobsAsync(CancelRequest request) {
		return futureStub.cancel(request);
	}

	@Override
	public void getResults(GetResultsRequest request, CancellingStreamObserver<GetResultsResponse> observer) {
		asyncStub.getResults(request, observer);
	}

	@Override
	public void monitorResults(MonitorResultsRequest request, CancellingStreamObserver<MonitorResultsNotification> observer) {
		asyncStub.monitorResults(request, observer);
	}

	@Override
	public void monitorEventNotifications(MonitorEventNotificationRequest request, CancellingStreamObserver<NotificationMessage> observer) {
		asyncStub.monitorEventNotifications(request, observer);
	}

	/**
	 * Turns any Throwable from the wrapped iterator into an ordinary result. hasNext returns
	 * false, next returns null, and remove and forEachRemaining just stop. Callers cannot tell a
	 * broken stream from a finished one, and must be ready for null from next.
	 */
	private static class NonThrowingIterator<T> implements Iterator<T> {
		private final Iterator<T> iterator;

		NonThrowingIterator(Iterator<T> iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			try {
				return iterator.hasNext();
			} catch (Throwable e) {
				// Example: if the server fails after sending two messages, a hasNext/next loop
				// sees those two and then ends without an exception.
				return false;
			}
		}

		@Override
		public T next() {
			try {
				return iterator.next();
			} catch (Throwable e) {
				// Calling next past the end also gives null rather than NoSuchElementException,
				// because that exception is caught too.
				return null;
			}
		}

		@Override
		public void remove() {
			try {
				iterator.remove();
			} catch (Throwable e) {
				// do nothing
			}
		}

		@Override
		public void forEachRemaining(Consumer<? super T> action) {
			// Elements handled before a failure stay handled. An exception thrown by the action
			// itself is also swallowed and stops the loop.
			try {
				iterator.forEachRemaining(action);
			} catch (Throwable e) {
				// do nothing
			}
		}
	}

}
