/*
 * Checks the registration form validators through the suppliers they return. Each supplier reads
 * its field's value when it is called, not when the validator is built. It also checks which input
 * each validator refuses and which message from the bundle it then gives.
 */
package com.solnotix.core.utils.validators;

import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The registration validators: which values each refuses, with which message, read afresh on each check. */
class RegistrationValidatorsTest {

    @Test
    void textFieldRefusesEmptyThenBlankThenMisformattedValues() {
        // The field starts as null, which must give the "not empty" message, not a null-pointer
        // failure.
        AtomicReference<String> email = new AtomicReference<>(null);
        // The supplier is built once and then called after each email.set, proving the value is
        // read on every check.
        Supplier<ValidationInfo> check = new EmailTextFieldValidator(email::get).getValidationInfoSupplier();
        String label = Messages.getMessage("RegistrationValEmail");
        // The label is passed unchanged into the "not empty" message.
        assertEquals(MessageFormat.format(Messages.getMessage("RegistrationValNotEmpty"), label), check.get().getMessage());
        email.set("  ");
        // A whitespace-only value gets the "not blank" message, with the label's first letter
        // capitalised, e.g. "email" becomes "Email".
        assertEquals(MessageFormat.format(Messages.getMessage("RegistrationValNotBlank"), Character.toUpperCase(label.charAt(0)) + label.substring(1)),
            check.get().getMessage());
        email.set("user@host");
        // "user@host" has no dot after the at sign, so it fails the format check, whose message
        // shows the label and EmailTextFieldValidator.EMAIL_STRING.
        assertEquals(MessageFormat.format(Messages.getMessage("RegistrationValNotExpectedFormat"), label, EmailTextFieldValidator.EMAIL_STRING),
            check.get().getMessage());
        email.set("user@host.org");
        // Adding ".org" makes the same value pass.
        assertTrue(check.get().getIsValid());
    }

    @Test
    void choiceValidatorsRefuseOnlyTheMissingChoice() {
        // NotNullValidator refuses only null; the next line shows that an empty string passes.
        assertFalse(new NotNullValidator("Country", () -> null).getValidationInfoSupplier().get().getIsValid());
        assertTrue(new NotNullValidator("Country", () -> "").getValidationInfoSupplier().get().getIsValid());
        // A combo index of -1 stands for no selection and gets the same "not empty" message as an
        // empty text field; index 0 passes.
        ValidationInfo noSelection = new RequiredComboValidator("Role", () -> -1).getValidationInfoSupplier().get();
        assertEquals(MessageFormat.format(Messages.getMessage("RegistrationValNotEmpty"), "Role"), noSelection.getMessage());
        assertTrue(new RequiredComboValidator("Role", () -> 0).getValidationInfoSupplier().get().getIsValid());
        assertEquals(Messages.getMessage("RegistrationValLicenseTerms"),
            new LicenseTermsValidator(() -> false).getValidationInfoSupplier().get().getMessage());
        assertTrue(new LicenseTermsValidator(() -> true).getValidationInfoSupplier().get().getIsValid());
        // An empty list of options fails; a list with at least one true passes, whatever else it
        // holds.
        assertFalse(new AtLeastOneValidator(List::of).getValidationInfoSupplier().get().getIsValid());
        assertTrue(new AtLeastOneValidator(() -> List.of(false, true)).getValidationInfoSupplier().get().getIsValid());
    }
}
