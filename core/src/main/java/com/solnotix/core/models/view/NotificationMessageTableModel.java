package com.solnotix.core.models.view;

import com.solnotix.core.models.messages.NotificationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;

/**
 * Implementation of the Notification Message TableModel.
 * This table model only has one column - which contains a JLabel 
 * used for rendering the details of the alert.
 * 
 */
public final class NotificationMessageTableModel extends DefaultTableModel {

    private static final long serialVersionUID = -2908746449533030712L;
    /**
     * Held in an AtomicReference so readers on other threads see the list set most recently by
     * setAlertList.
     */
    private AtomicReference<List<NotificationMessage>> alertListRef = new AtomicReference<>(new ArrayList<>());


    /**
     * Create a table model for Notification Messages.
     * @param alertList - List of the notification messages 
     */
    public NotificationMessageTableModel(List<NotificationMessage> alertList) {
        super();
        setAlertList(alertList);
    }

    /**
     * Should return the number of messages in the list
     */
    @Override
    public int getRowCount() {
        // alertListRef is still null if this runs from the DefaultTableModel constructor, before
        // field initializers; zero rows are reported then.
        return alertListRef == null 
                ? 0
                : alertListRef.get().size();
    }

    /**
     * Should return 1 for one column.
     */
    @Override
    public int getColumnCount() {
        return 1;
    }

    /**
     * Extracts the necessary cell value for the specified index.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Out-of-range cells return the default message instead of throwing, so the renderer
        // always gets a value.
        NotificationMessage currentAlert = NotificationMessage.getDefaultInstance();
        
        if (rowIndex < 0 || columnIndex < 0) {
            return currentAlert;
        }

        // The list is read once, so the size check and the get use the same list.
        List<NotificationMessage> alertListLocal = alertListRef.get();
        if (rowIndex < alertListLocal.size()
            && columnIndex < getColumnCount()) {
            currentAlert = alertListLocal.get(rowIndex);
        }

        return currentAlert;
    }

    /**
     * Used to set the rows for the table model.
     * @param alertList
     */
    public void setAlertList(List<NotificationMessage> alertList) {
        // A null list becomes empty; any other list is stored as is, not copied. A structure
        // change makes the table reread both rows and columns.
        alertListRef.set(alertList == null ? new ArrayList<>() : alertList);
        fireTableStructureChanged();
    }

    
    /**
     * Returns collection of latest set of alerts displayed in the model.
     * @return List of NotificationMessage objects.
     */
    public List<NotificationMessage> getAlerts() {
        // Returns the stored list itself, not a copy.
        return alertListRef.get();
    }

    /**
     * Override default method since rows are not editible.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Renderer for this table is of class JLabel so
     * that Java Swing doesn't use the default string.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Every column reports JLabel, so the table uses the renderer registered for JLabel.
        return JLabel.class;
    }
}
