/*
 * Backs a source selection dialog with a table of source collections, a list of chosen sources,
 * the reference the dialog opened with, and a column count. The collections are created empty and
 * final, so callers fill them through the getters.
 */
package com.solnotix.core.issues.models;

import com.solnotix.controller.RemoteReference;
import com.solnotix.core.models.view.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Dialog Model
 */
public class SourceSelectionDialogModel implements Model {
    private final Vector<SourceCollection> tableData;
    private final List<Source> selections;
    private final RemoteReference originalSource;
    /**
     * Stays 0 until setTotalColumns is called; nothing here keeps it in step with tableData.
     */
    private int totalColumns;

    public SourceSelectionDialogModel(RemoteReference configuredSourceRow) {
        this.tableData = new Vector<>();
        this.selections = new ArrayList<>();
        this.originalSource = configuredSourceRow;
    }

    public RemoteReference getOriginalSource() {
        return originalSource;
    }

    public Vector<SourceCollection> getTableData() {
        return tableData;
    }

    public List<Source> getSelections() {
        return selections;
    }

    public int getTotalColumns() {
        return totalColumns;
    }

    public void setTotalColumns(int size) {
        totalColumns = size;
    }

}
