/*
 * Passes when the supplied list holds at least one true flag. Otherwise it fails with a localized
 * message.
 */
package com.solnotix.core.utils.validators;

import com.solnotix.core.utils.Messages;

import java.util.List;
import java.util.function.Supplier;

public class AtLeastOneValidator extends ValidatorWithSupplierBase<List<Boolean>> {

    public AtLeastOneValidator(Supplier<List<Boolean>> supplier) {
        super(supplier);
    }

    @Override
    ValidationInfo isValid() {
        List<Boolean> selections = getValue();
        // An empty list fails. [false, true] passes at its second element.
        for (Boolean selection : selections) {
            if (selection) {
                return new BasicValidationInfo(true);
            }
        }

        return new BasicValidationInfo(false, Messages.getMessage("ScanConfigurationValidationMultiSelectAtLeastOne"));
    }

}
