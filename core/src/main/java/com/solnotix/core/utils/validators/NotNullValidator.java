/*
 * Fails with a "not empty" message naming the field when the supplier returns null. Any non-null
 * value passes, including an empty string.
 */
package com.solnotix.core.utils.validators;

import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.function.Supplier;

public class NotNullValidator extends ValidatorWithSupplierBase<Object> {

    /**
     * The constructor's message argument is stored here and substituted into the localized
     * template as the field name.
     */
    private String fieldName;

    public NotNullValidator(String message, Supplier<Object> supplier) {
        super(supplier);
        this.fieldName = message;
    }

    @Override
    public ValidationInfo isValid() {
        if (getValue() == null) {
            return new BasicValidationInfo(false,
                    MessageFormat.format(Messages.getMessage("RegistrationValNotEmpty"), fieldName));
        }

        return new BasicValidationInfo(true);
    }
}
