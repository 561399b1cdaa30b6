/*
 * Treats a negative supplied index as no selection and fails with the field name in the message.
 */
package com.solnotix.core.utils.validators;

import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.function.Supplier;

public class RequiredComboValidator extends ValidatorWithSupplierBase<Integer> {

    private String fieldName;

    public RequiredComboValidator(String message, Supplier<Integer> supplier) {
        super(supplier);
        this.fieldName = message;
    }

    @Override
    public ValidationInfo isValid() {
        // Index 0 is a real selection and passes; -1 or any lower value fails.
        if (getValue() < 0) {
            return new BasicValidationInfo(false,
                    MessageFormat.format(Messages.getMessage("RegistrationValNotEmpty"), fieldName));
        }

        return new BasicValidationInfo(true);
    }
}
