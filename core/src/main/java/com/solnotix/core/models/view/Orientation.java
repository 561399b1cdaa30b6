package com.solnotix.core.models.view;

/**
 * Used to set orientation of panels.
 *
 */
public enum Orientation {
    /**
     * panel or tile in horizontal (left to right) position
     */
    HORIZONTAL,

    /**
     * panel or tile in vertical (top to bottom) position
     */
    VERTICAL
}
