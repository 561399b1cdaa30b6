package com.solnotix.core.models.view;

/**
 * Exists so that the email verification popover has a model type.
 */
public class EmailVerificationModel implements Model {
	//No fields are needed presently
}
