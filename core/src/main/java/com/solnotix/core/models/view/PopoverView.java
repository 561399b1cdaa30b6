package com.solnotix.core.models.view;

/**
 * Interface for popover views that can be opened in a window/dialog
 */
public interface PopoverView<TModel extends Model> extends View<TModel> {

    /**
     * Sets the action to be invoked when the popover is closed
     */
    void setOnCloseAction(Runnable closeAction);

    /**
     * Controls whether the popover shows a close button.
     */
    void setCloseButtonVisible(boolean visible);
}
