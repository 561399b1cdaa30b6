package com.solnotix.core.issues.views;

import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.View;

import java.util.Map;
import java.util.function.Consumer;

/**
 * The DropdownOrButtonComponent view can be used when a user needs to choose one of a list of options. When attached to
 * a side panel, this component renders itself the same width as the side panel, so it must be the size of a tool bar.
 * <p>
 * When clicked it presents options, and an inline item on the right can be clicked to trigger a separate action.
 * <p>
 * The greyed out columns on the right allow text description of the current action, or what would happen if the user
 * clicks on it.
 *
 * @param <TModel> MUST extend {@link Model}
 */
public interface DropdownOrButtonComponent<TModel extends Model> extends View<TModel> {
    /**
     * Sets the action to execute when the main button of this component is clicked.
     *
     * @param buttonAction the action to execute when the button is clicked
     */
    void setButtonAction(Runnable buttonAction);

    /**
     * Sets the action to execute if the inline item button at the end of the toolbar is clicked.
     * This button is disabled until {@link #setInlineItemActionText(String) setInlineItemActionText}
     * is called with a not-null or empty value.
     *
     * @param inlineItemAction the action to execute when the button is clicked
     */
    void setInlineItemAction(Runnable inlineItemAction);

    /**
     * Sets the action to execute when an item is selected in the dropdown.
     *
     * @param itemSelectedAction the action to execute when an item is selected, will be activated with the key of the selected item
     */
    void setItemSelectedAction(Consumer<String> itemSelectedAction);

    /**
     * Text describing the action which will be taken if the inline item button is clicked
     * e.g. "Change source".
     *
     * @param inlineItemActionText Updated text to display for the inline item
     */
    void setInlineItemActionText(String inlineItemActionText);

    /**
     * Populates the list of items for this component.
     *
     * @param items collection of items used to populate the dropdown
     */
    void updateItems(Map<String, String> items);

    /**
     * Controls the behavior of this component.
     * <ul>
     *     <li>
     *         When <b>false</b> the dropdown behaves like a list panel or combobox.
     *         When the selection is made the item is added to the toolbar as text.
     *         No need to use the {@link #setInlineItemActionText(String) inline item}
     *     </li>
     *     <li>
     *         When <b>true</b> the dropdown behaves like a Drop-Down Button.
     *         When the selection is made the text changes when selection is made but it remains <i>ghosted</i>.
     *         The text involved should describe the information next to it, or the action that will be initiated
     *         when the {@link #setInlineItemActionText(String) inline item} is clicked.
     *     </li>
     * </ul>
     *
     * @param buttonBehaviourEnabled true for <i>buttons</i> and false for <i>list-combo boxes</i>
     */
    void setButtonBehaviorEnabled(boolean buttonBehaviourEnabled);

    /**
     * Text displayed as the main body of this component. Updates automatically when an item is selected from the
     * dropdown or it can be set by the view explicitly using this method.
     *
     * @param mainText Updated text to display
     */
    void setMainText(String mainText);

    /**
     * Enable or disable the control.
     *
     * @param isEnabled true if the control is enabled, false otherwise
     */
    void setControlEnabled(boolean isEnabled);
}
