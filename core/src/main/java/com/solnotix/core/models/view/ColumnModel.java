/*
 * Describes one table column: its header text, identifier, width, whether that width is fixed, and
 * whether it is hidden or sortable. All fields are final, so a column's settings cannot change
 * after construction.
 */
package com.solnotix.core.models.view;

public class ColumnModel {
    private final String headerValue;
    private final String identifier;
    private final boolean isFixedWidth;
    private final int width;
    private final boolean hidden;
    private final boolean supportsSorting;

    /**
     * Argument order differs from field order: the title comes fourth and becomes headerValue, so
     * (false, true, 80, "Name", "name", true) gives a visible, sortable column with a fixed width
     * of 80.
     */
    public ColumnModel(boolean hidden, boolean isFixedWidth, int width, String title, String identifier, boolean supportsSorting) {
        this.headerValue = title;
        this.identifier = identifier;
        this.isFixedWidth = isFixedWidth;
        this.width = width;
        this.hidden = hidden;
        this.supportsSorting = supportsSorting;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isFixedWidth() {
        return isFixedWidth;
    }

    public int getWidth() {
        return width;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean supportsSorting() {
        return supportsSorting;
    }
}
