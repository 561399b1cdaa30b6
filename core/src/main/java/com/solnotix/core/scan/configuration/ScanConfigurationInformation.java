/*
 * Ties together, for one configuration shown in the dialog, the form presenter, its view and a
 * mutable dialog-level state. Model and key are not stored here but read through the presenter, so
 * they reflect whatever model the presenter currently holds.
 */
package com.solnotix.core.scan.configuration;

@SuppressWarnings("ClassCanBeRecord")
public class ScanConfigurationInformation {
    private final ScanConfigurationFormPresenter presenter;
    private final ScanConfigurationFormView form;
    private ScanConfigurationsDialogModel.ConfigState state;

    public ScanConfigurationInformation(ScanConfigurationFormPresenter scanConfigurationFormPresenter, ScanConfigurationFormView scanConfigurationForm, ScanConfigurationsDialogModel.ConfigState state) {
        this.presenter = scanConfigurationFormPresenter;
        this.form = scanConfigurationForm;
        this.state = state;
    }

    public ScanConfigurationFormView getForm() {
        return form;
    }

    /**
     * Delegates to getScanConfig, which throws IllegalStateException when the presenter has no
     * model; getKey therefore throws in the same case.
     */
    public ScanConfigurationFormModel getModel() {
        return presenter.getScanConfig();
    }
    public ScanConfigurationFormPresenter getPresenter() {
        return presenter;
    }

    public String getKey() {
        return getModel().getKey();
    }

    public void setState(ScanConfigurationsDialogModel.ConfigState state) {
        this.state = state;
    }

    public ScanConfigurationsDialogModel.ConfigState getState() {
        return state;
    }


}
