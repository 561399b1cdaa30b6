/*
 * Sets out the view side of the configuration form, which supplies builders and shows validation
 * and errors.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.core.models.view.View;

public interface ScanConfigurationFormView extends View<ScanConfigurationFormModel> {
    FormBuilder newFormBuilder();

    void refreshForm(FormBuilder formBuilder);

    boolean checkIsValid();

    void showError(boolean showError);

    void setErrorContent(String title, String message);
}
