package com.solnotix.core.scan.view;

import com.solnotix.controller.services.RegistrationInfo;
import com.solnotix.controller.services.TrialResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.controller.RegistrationService;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.RegistrationFields;
import com.solnotix.core.models.view.RegistrationState;
import com.solnotix.core.models.view.RegistrationStatusIcon;
import com.solnotix.core.models.view.StandardEditionRegistrationDialog;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.TelemetryService;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.UrlUtils;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link StandardEditionRegistrationDialog}. Interacts with
 * the Controller via the RegistrationService.
 */
public class StandardEditionRegistrationDialogPresenter
		extends AbstractViewPresenter<StandardEditionRegistrationDialog, Model>
{
	private final RegistrationService registrationService;

	private RegistrationState registrationState;

	private String errorMessage;

	public StandardEditionRegistrationDialogPresenter(
		ServiceProvider serviceProvider,
		StandardEditionRegistrationDialog registrationDialog, @Nullable Model model)
	{
		super(serviceProvider, registrationDialog, model);

		registrationState = RegistrationState.Unregistered;
		registrationService = serviceProvider.getService(ControllerClientService.class).getRegistrationService()
			.get();
	}

	/**
	 * Returns true only if a trial response moved the state to Registered by the time the view's
	 * showDialog call returns; otherwise it stays at Unregistered, Registering or Failed and false
	 * is returned.
	 */
	public boolean showDialog()
	{
		setup();

		getView().ifPresent(StandardEditionRegistrationDialog::showDialog);
		// If registration completed successfully
		if (registrationState == RegistrationState.Registered) {
			return true;
		} else {
			return false;
		}
	}

	private void setup()
	{
		StandardEditionRegistrationDialog view = getView().get();
		// The same handler serves every click; the button is disabled while a request is in
		// flight, so a second click cannot start a parallel request.
		view.setButtonAction(this::triggerRegistration);
	}

	/**
	 * Start the process of obtaining trial registration
	 */
	private void triggerRegistration(RegistrationFields fields)
	{
		// The state is set before sending so the view disables the button and fields immediately.
		setRegistrationState(RegistrationState.Registering);
		ListenableFuture<TrialResponse> future = registrationService.requestTrial(RegistrationInfo.newBuilder()
			.setFirstName(fields.getFirstName())
			.setLastName(fields.getLastName())
			.setCompany(fields.getCompanyName())
			.setCountry(fields.getCountry().getCountryCode())
			.setEmailAddress(fields.getEmail())
			.setIdeName(getServiceProvider().getService(TelemetryService.class).getIDEName())
			.build());

		// Success needs both no error and the success flag; any other response counts as a
		// failure.
		MoreFutures.transform(future, (TrialResponse response) -> {
			if (!response.hasError() && response.getSuccess()) {
				setRegistrationState(RegistrationState.Registered);
			} else {
				// The message must be stored before the state change, because setRegistrationState
				// reads it through getStatusMessage.
				errorMessage = response.getError().getMessage();
				setRegistrationState(RegistrationState.Failed);
			}
			return null;
		});
	}

	/**
	 * Get the status message, based on the current registration state.
	 */
	private String getStatusMessage()
	{
		// Failed shows the server's error text instead of a fixed message; Unregistered shows an
		// empty status.
		switch (registrationState) {
			case Registering:
				return Messages.getMessage("RegistrationStatusRegistering");
			case Registered:
				return Messages.getMessage("RegistrationStatusSuccess");
			case Failed:
				return this.errorMessage;
			case Unregistered:
			default:
				return "";
		}
	}

	/**
	 * Whether a registration can be started.
	 *
	 * @return {@code true} if not yet registered or the last attempt failed.
	 */
	private boolean canRegister()
	{
		// Failed allows a retry, so the button is enabled again after an error.
		return (registrationState == RegistrationState.Unregistered ||
			registrationState == RegistrationState.Failed);
	}

	/**
	 * Whether the fields should be enabled.
	 * 
	 * @return True if the fields should be enabled.
	 */
	private boolean shouldFieldsBeEnabled()
	{
		// Fields are locked while a request is in flight and stay locked after success.
		return !isRegistering() && registrationState != RegistrationState.Registered;
	}

	/**
	 * Whether there is a registration in progress.
	 *
	 * @return {@code true} if there's a trial request in progress.
	 */
	private boolean isRegistering()
	{
		return registrationState == RegistrationState.Registering;
	}

	/**
	 * Whether the registration button is currently enabled, i.e., clickable.
	 */
	private boolean shouldRegistrationButtonBeEnabled()
	{
		return canRegister();
	}

	/**
	 * Get the close button text, based on the current registration state.
	 */
	private String getCancelButtonText()
	{
		// After success the close button becomes the way to finish, and the registration button is
		// hidden.
		if (registrationState == RegistrationState.Registered) {
			return Messages.getMessage("RegistrationFinish");
		}
		return Messages.getMessage("RegistrationCancel");
	}

	/**
	 * Whether the registration button is currently visible.
	 *
	 */
	private boolean shouldShowRegistrationButton()
	{
		return (registrationState != RegistrationState.Registered);
	}

	/**
	 * Get the status icon, based on the current registration state.
	 *
	 */
	private RegistrationStatusIcon getStatusIcon()
	{
		switch (registrationState) {
			case Registering:
				return RegistrationStatusIcon.Spinner;
			case Registered:
				return RegistrationStatusIcon.Success;
			case Failed:
				return RegistrationStatusIcon.Error;
			case Unregistered:
			default:
				return RegistrationStatusIcon.None;
		}
	}

	/**
	 * Notify the dialog of a change to the current state.
	 *
	 * @param newState The new request state.
	 */
	private void setRegistrationState(RegistrationState newState)
	{
		// The field is assigned first because every getter below reads it to derive the view
		// state.
		this.registrationState = newState;
		// Apply state update
		StandardEditionRegistrationDialog view = getView().get();
		// All five view properties are pushed on every change, so the view never mixes values from
		// two states. For example, Failed gives the error icon with the error text, an enabled and
		// visible button, enabled fields and the cancel text.
		view.setStatus(getStatusIcon(), getStatusMessage());
		view.setRegistrationButtonEnablement(shouldRegistrationButtonBeEnabled());
		view.setRegistrationButtonVisibility(shouldShowRegistrationButton());
		view.setCloseButtonText(getCancelButtonText());
		view.setFieldsEnablement(shouldFieldsBeEnabled());
	}

	@Override
	protected void initView(Model model)
	{
		super.initView(model);

		// Opens the license agreement in the browser through WebBrowserService.
		Runnable onLicenseAgreementClicked = () -> {
			UrlUtils
				.createUrlAndRun(
					"https://vendor.example/legal/license-agreement.pdf"
					,
					u -> getServiceProvider().getService(WebBrowserService.class).browse(u));
		};

		getView().ifPresent(view -> view.setOnLicenseAgreementClicked(onLicenseAgreementClicked));
	}

	public TestAccessor getTestAccessor()
	{
		return new TestAccessor();
	}

	public class TestAccessor
	{
		private TestAccessor()
		{
		}

		/**
		 * Lets tests drive the view through any state without sending a trial request.
		 */
		public void doSetRegistrationState(RegistrationState state)
		{
			setRegistrationState(state);
		}
	}
}
