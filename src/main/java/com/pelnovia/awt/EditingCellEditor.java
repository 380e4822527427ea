package com.pelnovia.awt;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A cell editor for a text field (a date, a rate, ...) that, when editing starts, gives the field
 * the keyboard focus with its whole text selected, so typing replaces the cell's value.
 */
public class EditingCellEditor extends DefaultCellEditor {
  private final JTextField field;

  public EditingCellEditor(JTextField field) {
    super(field);
    this.field = field;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                               int row, int column) {
    Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
    // The field is shown only after this returns, so the focus and selection follow later.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        field.requestFocusInWindow();
        field.selectAll();
      }
    });
    return c;
  }
}
