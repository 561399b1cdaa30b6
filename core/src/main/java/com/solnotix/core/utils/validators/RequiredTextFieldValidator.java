/*
 * Checks the supplied text in up to three steps and stops at the first failure: null or empty,
 * then whitespace only, then an optional whole-string regex. Each failure gives a localized
 * message built from the field label. getValue calls the supplier again at each step.
 */
package com.solnotix.core.utils.validators;

import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class RequiredTextFieldValidator extends ValidatorWithSupplierBase<String> {

    private final String fieldLabel;
    private final String expectedFormatRegex;
    private final String expectedFormatString;

    public RequiredTextFieldValidator(String fieldLabel, Supplier<String> supplier) {
        // An empty regex turns the format check off, so this form only requires non-blank text.
        this(fieldLabel, "", "", supplier);
    }

    protected RequiredTextFieldValidator(String fieldLabel, String expectedFormatRegex, String expectedFormatString, Supplier<String> supplier) {
        super(supplier);
        this.fieldLabel = fieldLabel;
        this.expectedFormatRegex = expectedFormatRegex;
        this.expectedFormatString = expectedFormatString;
    }

    @Override
    public ValidationInfo isValid() {
        // StringUtils.isEmpty treats null as empty, so null gets the "not empty" message.
        if (StringUtils.isEmpty(getValue())) {
            return new BasicValidationInfo(false,
                    MessageFormat.format(Messages.getMessage("RegistrationValNotEmpty"), fieldLabel));
        } else if (StringUtils.isBlank(this.getValue())) {
            return new BasicValidationInfo(false,
                    MessageFormat.format(Messages.getMessage("RegistrationValNotBlank"),
                            StringUtils.capitalize(fieldLabel)));
        } else if (!expectedFormatRegex.isEmpty() && !getValue().matches(expectedFormatRegex)) {
            return new BasicValidationInfo(false,
                    MessageFormat.format(Messages.getMessage("RegistrationValNotExpectedFormat"), fieldLabel, expectedFormatString));
        }

        return new BasicValidationInfo(true);
    }

}
