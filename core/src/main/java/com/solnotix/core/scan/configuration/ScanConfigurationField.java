/*
 * Describes one field of a scan configuration: its id, how it is shown, its editable value, a
 * label, whether it is required, and a hint. Only the value object is mutable, through its own
 * setters, and copy duplicates that value deeply so edits to a copied field stay separate from the
 * original.
 */
package com.solnotix.core.scan.configuration;

@SuppressWarnings("ClassCanBeRecord")
public class ScanConfigurationField {
    private final String id;
    private final DisplayKind displayKind;
    private final ScanConfigurationValue value;
    private final String displayName;
    private final boolean required;
    private final String hintText;

    public ScanConfigurationField(final String id, final DisplayKind displayKind, final ScanConfigurationValue value, final String displayName, final boolean required, final String hintText) {
        this.id = id;
        this.displayKind = displayKind;
        this.value = value;
        this.displayName = displayName;
        this.required = required;
        this.hintText = hintText;
    }

    public DisplayKind getDisplayKind() {
        return displayKind;
    }

    public ScanConfigurationValue getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getRequired() {
        return required;
    }

    public String getHintText() {
        return hintText;
    }

    public ScanConfigurationField copy() {
        return new ScanConfigurationField(id, displayKind, value.copy(), displayName, required, hintText);
    }

    public String getId() {
        return id;
    }
}
