/*
 * Result of one validation: pass or fail, plus message text that may be empty.
 */
package com.solnotix.core.utils.validators;

public interface ValidationInfo {

    boolean getIsValid();

    String getMessage();

}
