/*
 * Plain ValidationInfo holder. The one-argument constructor leaves the message as an empty string,
 * the form the validators use for passing results.
 */
package com.solnotix.core.utils.validators;

public class BasicValidationInfo implements ValidationInfo {

    boolean isValid;
    String message = "";

    public BasicValidationInfo(boolean isValid) {
        this.isValid = isValid;
    }

    public BasicValidationInfo(boolean isValid, String message) {
        this.isValid = isValid;
        this.message = message;
    }

    @Override
    public boolean getIsValid() {
        return isValid;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
