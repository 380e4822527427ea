package com.pelnovia.apps.md.view.gui.moneyforesight.tools;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Table-data model for the "Account Parameters" UI panel.
 */
public class AccountParametersTableModel extends AbstractTableModel {

    // Descriptors of table columns.
    private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();

    // Rows in the parameter table.
    private final List<AccountParameterRow> rows = new ArrayList<>();

    /**
     * Column order fixes the indexes used by isCellEditable, getValueAt and setValueAt: 0 is the
     * parameter name and 1 is its value.
     */
    public AccountParametersTableModel() {
        addColumn("Name", String.class);
        addColumn("Value", String.class);
    }

    private void addColumn(String columnName, Class<?> columnClass) {
        addColumn(columnName, columnClass, null);
    }

    private void addColumn(String columnName, Class<?> columnClass, TableCellRenderer columnCellRenderer) {
        // The column name serves as both the identifier and the label of the column.
        TableColumnDescriptor.Builder builder = new TableColumnDescriptor.Builder(columnName, columnName);
        builder.columnClass(columnClass);
        if (columnCellRenderer != null) {
            builder.cellRenderer(columnCellRenderer);
        }
        columnDescriptors.add(builder.build());
    }

    @Override
    public String getColumnName(int column) {
        return columnDescriptors.get(column).getColumnLabel();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnDescriptors.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnDescriptors.get(columnIndex).getColumnClass();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the value column can be edited. The name column stays fixed because getKeyForRow
        // returns it as the row's key.
        return columnIndex == 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        AccountParameterRow row = rows.get(rowIndex);

        switch (columnIndex) {
            case 0:
                return row.getParameterName();
            case 1:
                return row.getParameterValue();
        }

        // Any column index other than 0 or 1 yields null instead of throwing.
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        AccountParameterRow row = rows.get(rowIndex);
        if (row != null) {
            // The column index is not checked here. Writes rely on isCellEditable allowing edits
            // only in column 1, and the value is stored as its string form.
            row.setParameterValue(aValue.toString());
        }
    }

    /**
     * Adds a table row to this model.
     */
    public void addRow(AccountParameterRow tableRow) {
        // Null rows are rejected so that getValueAt and getKeyForRow can use a row without
        // checking it.
        NullArgumentException.throwIfNull(tableRow, "tableRow");
        rows.add(tableRow);
        // A full data-changed event is fired even for a single appended row, so any view redraws
        // all rows.
        fireTableDataChanged();
    }

    /**
     * Removes all the rows in this model.
     */
    public void clear() {
        rows.clear();
        fireTableDataChanged();
    }

    /**
     * Removes a row with given row index.
     *
     * @param rowIndex Row index of the row to remove.
     */
    public void removeRow(int rowIndex) {
        // An index outside 0..getRowCount()-1 throws IndexOutOfBoundsException.
        rows.remove(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
    }

    /**
     * Returns the key of the row in the data model for given index.
     *
     * @param rowIndex Row index of the row to return the key for.
     * @return Key of the row.
     */
    public String getKeyForRow(int rowIndex) {
        AccountParameterRow accountParameterRow = rows.get(rowIndex);
        return accountParameterRow.getParameterName();
    }

}
