/*
 * Hosts the add-license popover. After the base popover setup it creates an
 * AddLicenseViewPresenter on the same view and model and binds its listeners. It resets the view
 * to a fresh model when a notification asks for the add-license prompt.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.AddLicenseModel;
import com.solnotix.core.models.view.AddLicensePopoverView;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddLicensePopoverPresenter extends PopoverPresenter<AddLicensePopoverView, AddLicenseModel> {

    AddLicenseViewPresenter addLicenseViewPresenter;

    public AddLicensePopoverPresenter(@NotNull final ServiceProvider serviceProvider, @Nullable final AddLicensePopoverView view, Runnable closeCallback) {
        super(serviceProvider, view, new AddLicenseModel(), closeCallback);
    }

    @Override
    protected void initView(AddLicenseModel model) {
        super.initView(model);
        getView().ifPresent(view -> {
            // Left null when there is no view, so getAddLicenseViewPresenter returns null in that
            // case.
            addLicenseViewPresenter = new AddLicenseViewPresenter(getServiceProvider(), getView().get(), model);
            addLicenseViewPresenter.bindListeners();
        });
    }

    @Override
    public void parseNotification(NotificationMessage notification) {
        if (notification != null && notification.isShowAddLicense()) {
            // The view's model is replaced before the notification is passed on to the base class.
            getView().ifPresent(view -> view.setModel(new AddLicenseModel()));
        }
        super.parseNotification(notification);
    }

    public AddLicenseModel getAddLicenseModel() {
        return getModel().get();
    }

    public  AddLicenseViewPresenter getAddLicenseViewPresenter() {
        return addLicenseViewPresenter;
    }
}
