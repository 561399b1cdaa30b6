/*
 * Fills an untrusted-certificate dialog from a notification message and wires its accept and
 * reject buttons to a trust request sent to the controller's configuration service. The request is
 * waited on, and an error dialog appears only when the user accepted and the controller answered
 * with failure. The nested test subclass replaces the error dialog with recorded fields so tests
 * can check what would have been shown.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.services.config.TrustCertificateRequest;
import com.solnotix.controller.services.config.TrustCertificateResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.WarnUntrustedCertificateDialog;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

public class WarnUntrustedCertificateDialogPresenter extends AbstractViewPresenter<WarnUntrustedCertificateDialog, Model> {

	private static final CSLogger logger = Logger.getLogger(WarnUntrustedCertificateDialogPresenter.class);

	public WarnUntrustedCertificateDialogPresenter(ServiceProvider serviceProvider, WarnUntrustedCertificateDialog view) {
		// No model is used; all dialog content comes from updateUI.
		super(serviceProvider, view, null);
	}

	public void updateUI(NotificationMessage notificationMessage) {
		getView().ifPresent(v -> {

			// Certificate and host are read once here and captured by both button handlers, so
			// each button sends the values from the latest updateUI call.
			String title = notificationMessage.getTitleFromProblemDetails();
			String cert = notificationMessage.getCertificatePEMFormat();
			String host = notificationMessage.getHost();
			v.updateDialogTitle(title);
			// The same problem-details title is used for the window title and the header.
			v.updateHeaderSection(title);
			v.updateDescriptionSection(notificationMessage.getDescription());
			v.updateErrorSection(notificationMessage.getError());
			v.updateDetailsSection(notificationMessage.getAdditionalContentList());
			v.updateLocationSection(notificationMessage.getTrustStoreLocation());

			v.setOnAcceptButtonClicked(() -> handleResponse(cert, host, true));
			v.setOnRejectButtonClicked(() -> handleResponse(cert, host, false));
		});
	}

	public void showDialog() {
		getView().ifPresent(WarnUntrustedCertificateDialog::showDialog);
	}

	private void handleResponse(final String cert, final String host, final boolean trust) {
		// The lambda below cannot assign a local variable, so the reply is passed out through this
		// holder; it stays null when no reply arrives.
		AtomicReference<TrustCertificateResponse> trustCertResponse = new AtomicReference<TrustCertificateResponse>();

		TrustCertificateRequest request = TrustCertificateRequest.newBuilder().setTrust(trust).setCertificate(cert).setHost(host)
				.build();

		// When the configuration service is absent the map yields nothing, no request is sent and
		// the response remains null.
		getServiceProvider().getService(ControllerClientService.class)
			.getConfigurationService()
			.map(configurationService -> configurationService.trustCertificate(request))
			.ifPresent(responseFuture -> {
				try {
					// Blocks the calling thread until the controller answers; an interrupt or a
					// failed future is only logged and leaves the response null.
					trustCertResponse.set(responseFuture.get());
				} catch (InterruptedException | ExecutionException e) {
					logger.error("Exception thrown while trusting certificate: ", e);
				}
			});

		TrustCertificateResponse response = trustCertResponse.get();
		// A rejection, a missing response or a successful trust shows nothing; only an accepted
		// certificate the controller could not trust reaches the error dialog.
		if (trust && response != null && !response.getSuccess()) { //Accepted the certificate, but the request to trust it failed
			showErrorDialog(response.getMessage());
		}
	}

	/**
	 * Protected so the test subclass can intercept it.
	 */
	protected void showErrorDialog(String errorMessage) {
		getServiceProvider().getService(DialogService.class).showUntrustedCertificateErrorDialog(errorMessage);
	}

	/**
	 * Records the error instead of opening a dialog; the flag starts false and the message empty
	 * until showErrorDialog is called.
	 */
	public static class TestWarnUntrustedCertificateDialogPresenter extends WarnUntrustedCertificateDialogPresenter{

		boolean isErrorDialogShown = false;
		String errorDialogMessage = "";

		public TestWarnUntrustedCertificateDialogPresenter(ServiceProvider serviceProvider,
												   WarnUntrustedCertificateDialog view) {
			super(serviceProvider, view);
		}

		@Override
		protected void showErrorDialog(String errorMessage){
			isErrorDialogShown = true;
			errorDialogMessage = errorMessage;
		}

		public boolean getIsErrorDialogShown(){
			return isErrorDialogShown;
		}

		public String getErrorDialogMessage(){
			return errorDialogMessage;
		}

	}


}
