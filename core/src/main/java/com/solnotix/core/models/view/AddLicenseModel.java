package com.solnotix.core.models.view;

/**
 * Exists so that the add license popover has a model type.
 */
public class AddLicenseModel implements Model {
}
