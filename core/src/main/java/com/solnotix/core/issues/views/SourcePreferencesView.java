package com.solnotix.core.issues.views;

import com.solnotix.core.issues.models.SourceConfigurationModel;
import com.solnotix.core.models.view.View;

import java.util.function.Consumer;

/**
 * View listing linked sources in a table, bound to SourceConfigurationModel. Each row array given
 * to updateSources is read against the column names set by setupTableHeaders, so both should have
 * the same length and order.
 */
public interface SourcePreferencesView extends View<SourceConfigurationModel> {

    /**
     * Method to setup panel above table containing information on how to link a source.
     *
     * @param heading Panel heading
     * @param body Panel body content
     * @param linkText Text shown for linking content
     * @param linkAction Action to take on link click
     */
    void setupDescriptionPanel(String heading, String body, String linkText, Runnable linkAction);

    /**
     * Method to setup columns in the sources table.
     *
     * @param columns Column names for sources table
     */
    void setupTableHeaders(String[] columns);

    /**
     * Method to update sources table data.
     *
     * @param rowData Row data for sources table
     */
    void updateSources(String[][] rowData);

    /**
     * Method to setup action to relink source on edit button click.
     *
     * @param fireProviderGeneratedEvent action to execute
     */
    void setupEditAction(Consumer<Integer> fireProviderGeneratedEvent);

    /**
     * Method to signal data loading completion.
     */
    void doneLoadingSources();
}
