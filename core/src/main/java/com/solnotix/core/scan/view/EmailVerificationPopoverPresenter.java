/*
 * Presenter for the email verification popover that hands listener wiring to an
 * EmailVerificationViewPresenter built in initView. Each parsed notification gives the view a
 * fresh EmailVerificationModel and then triggers the view's email retrieval and license-status
 * refresh, in that order.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.EmailVerificationModel;
import com.solnotix.core.models.view.EmailVerificationPopoverView;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmailVerificationPopoverPresenter extends PopoverPresenter<EmailVerificationPopoverView, EmailVerificationModel> {
    public final static String EMAIL_VERIFICATION_LINK_ID = "EMAIL_VERIFICATION_LINK_ID";
    /**
     * Created in initView only when a view is present; null until then.
     */
    EmailVerificationViewPresenter emailVerificationViewPresenter;
    public EmailVerificationPopoverPresenter(@NotNull ServiceProvider serviceProvider,
                                             @Nullable EmailVerificationPopoverView view,
                                             Runnable closeCallback) {
        super(serviceProvider, view, new EmailVerificationModel(), closeCallback);

    }

    @Override
    protected void initView(EmailVerificationModel model) {
        super.initView(model);
        getView().ifPresent(view -> {
            // Built with the same view and the model passed to initView, then bound so its
            // listeners handle the view's events.
            emailVerificationViewPresenter = new EmailVerificationViewPresenter(getServiceProvider(), getView().get(), model);
            emailVerificationViewPresenter.bindListeners();
        });
    }

    @Override
    public void parseNotification(NotificationMessage notification) {
        super.parseNotification(notification);

        getView().ifPresent(view -> {
            // Init model from scratch.
            view.setModel(new EmailVerificationModel());
            view.onRetrieveEmailAction();
            view.onRefreshLicenseStatusButtonClicked();
        });
    }

    public EmailVerificationModel getEmailVerificationModel() {
        // Optional.get throws NoSuchElementException when the presenter holds no model.
        return getModel().get();
    }
}
