/*
 * Declares the client-side operations on the analysis service in three calling styles. Blocking
 * calls return a response, or an iterator over a server stream. ListenableFuture calls return at
 * once. Observer calls push streamed messages into a CancellingStreamObserver. Callers pick a
 * style per call, and each style of an operation takes the same request type.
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
import com.solnotix.controller.v1.services.analysis.GetResultsResponse;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;

public interface AnalysisService {

	SyncAnalysisContextResponse syncAnalysisContext(SyncAnalysisContextRequest request);

	RefreshResultsResponse refreshResults(RefreshResultsRequest request);

	StatusResponse getStatus(StatusRequest request);

	CancelResponse cancelJobs(CancelRequest request);

	ListenableFuture<CancelResponse> cancelJobsAsync(CancelRequest request);

	/**
	 * Blocking stream forms: the iterator yields messages as the server sends them, so hasNext may
	 * wait on the network.
	 */
	Iterator<GetResultsResponse> getResults(GetResultsRequest request);

	Iterator<FileScanInfo> getFileScanInfo(GetFileScanInfoRequest request);

	Iterator<MonitorResultsNotification> monitorResults(MonitorResultsRequest request);

	ListenableFuture<SyncAnalysisContextResponse> syncAnalysisContextAsync(SyncAnalysisContextRequest request);

	ListenableFuture<RefreshResultsResponse> refreshResultsAsync(RefreshResultsRequest request);

	ListenableFuture<StatusResponse> getStatusAsync(StatusRequest request);

	/**
	 * Push forms return without waiting. Messages go to the observer, which can end the stream
	 * through its cancel method once the call has started.
	 */
	void getResults(GetResultsRequest request, CancellingStreamObserver<GetResultsResponse> observer);

	void monitorResults(MonitorResultsRequest request, CancellingStreamObserver<MonitorResultsNotification> observer);

	void monitorEventNotifications(MonitorEventNotificationRequest request, CancellingStreamObserver<NotificationMessage> observer);

}
