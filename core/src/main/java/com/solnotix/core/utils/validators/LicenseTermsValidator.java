/*
 * Passes only when the supplied Boolean is true. False yields the localized license-terms message.
 */
package com.solnotix.core.utils.validators;

import com.solnotix.core.utils.Messages;

import java.util.function.Supplier;

public class LicenseTermsValidator extends ValidatorWithSupplierBase<Boolean> {


    public LicenseTermsValidator(Supplier<Boolean> supplier) {
        super(supplier);
    }

    @Override
    public ValidationInfo isValid() {
        if (!getValue()) {
            return new BasicValidationInfo(false, Messages.getMessage("RegistrationValLicenseTerms"));
        }

        return new BasicValidationInfo(true);
    }

}
