/*
 * Requires non-blank text shaped like an address: something, "@", something, a dot, then
 * something.
 */
package com.solnotix.core.utils.validators;

import com.solnotix.core.utils.Messages;

import java.util.function.Supplier;

public class EmailTextFieldValidator extends RequiredTextFieldValidator {
    public static final String EMAIL_REGEX = "^.+@.+\\..+$";
    public static final String EMAIL_STRING = "user@domain.extension";
    public EmailTextFieldValidator(Supplier<String> supplier) {
        super(Messages.getMessage("RegistrationValEmail"), EMAIL_REGEX, EMAIL_STRING, supplier);
    }
}
