package com.solnotix.core.models.view;

/**
 * Interface for views that support being displayed (and hidden) as popovers
 */
public interface PopoverDisplayingView<TModel extends Model>
        extends View<TModel> {

    /**
     * Shows or hides this view as a popover; isPopoverVisible reports which of these is current.
     */
    void showPopover();

    void hidePopover();

    boolean isPopoverVisible();
}
