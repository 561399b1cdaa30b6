package com.solnotix.core.issues.views;

import com.solnotix.core.issues.models.SourceSelectionDialogModel;
import com.solnotix.core.models.view.DialogExitStatus;
import com.solnotix.core.models.view.View;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Dialog for picking a source from cascading columns. The selection callback receives the column
 * index first and the row index second. The same column indexes are used by updateColumnData,
 * setLoadingColumn, setColumnError and the next-page callback. clearRows clears from its offset
 * inclusive, so a change in one column can drop the stale columns that follow it. getExitStatus
 * reports how the dialog was closed.
 */
public interface SourceSelectionDialog extends View<SourceSelectionDialogModel> {

    /**
     * Method that sets listener for selection changes in cascading list.
     *
     * @param selectionListener A BiConsumer to invoke when a selection is made. It takes a column index and row index.
     */
    void setOnTableSelectionChanged(BiConsumer<Integer, Integer> selectionListener);

    /**
     * Listener to manage next page request on a given column.
     *
     * @param nextPageListener the action to execute when a next page is needed. It takes the col idx as parameter
     */
    void setOnNextPageNeeded(Consumer<Integer> nextPageListener);

    /**
     * Show the dialog
     */
    void showDialog();

    /**
     * Update the columns.
     *
     * @param columns Array of column headers
     */
    void updateColumns(String[] columns);

    /**
     * Set a column to the loading state.
     *
     * @param column Column index
     */
    void setLoadingColumn(int column);

    /**
     * Update column contents to the specified data
     *
     * @param column Column index
     * @param data Data to feed into column at startIdx
     * @param error Row with error has data as an html string, otherwise new entries
     * @param isError Whether following insert sets error for the specified row
     */
    void updateColumnData(int column, String[] data, boolean error, boolean isError);

    /**
     * Convenience method for clearing all cascading rows
     *
     * @param offset The index (inclusive) to start clearing from
     */
    void clearRows(Integer offset);

    /**
     * Set field displaying selected source.
     *
     * @param sourceText Source to display
     */
    void setSelectedSourceLabel(String sourceText);

    /**
     * Method to enable or disable okay/save button.
     *
     * @param status enabled or disabled
     */
    void setOkayButtonEnabled(boolean status);

    /**
     * Method to return the exit status of this dialog
     *
     * @return dialog exit status
     */
    DialogExitStatus getExitStatus();

    /**
     * Shows an error message in the specified column.
     *
     * @param column Column index
     * @param errorMessage Error message to show
     */
    void setColumnError(int column, String errorMessage);
}
