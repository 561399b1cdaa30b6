/*
 * ValidationInfo with an extra notification text. The path validator fills it with a longer error
 * description on failure and an empty string on success.
 */
package com.solnotix.core.utils.validators;

public class WorkingDirectoryValidationInfo implements ValidationInfo {

    boolean isValid;
    String message;
    String notificationText;

    public WorkingDirectoryValidationInfo(boolean isValid, String message, String notificationText) {
        this.isValid = isValid;
        this.message = message;
        this.notificationText = notificationText;
    }

    @Override
    public boolean getIsValid() {
        return isValid;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Only the notification text has a setter. The other fields are package-private, so code in
     * the same package can still change them.
     */
    public void setNotificationText(String text) {
        this.notificationText = text;
    }

    public String getNotificationText() {
        return notificationText;
    }

}
