package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the direction column ("from"/"to") of a budget table in gray, as the direction renderer
 * of BudgetInfoPanel does: Icon values are drawn without text, anything else as its string form.
 */
class DirectionCellRenderer extends DefaultTableCellRenderer {

  DirectionCellRenderer(MDResourceProvider resources) {
    // the texts come from the table model, nothing to look up here
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                 boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value instanceof Icon) {
      setIcon((Icon) value);
      setText(null);
    } else {
      setIcon(null);
      setText(String.valueOf(value));
    }
    setForeground(Color.gray);
    return this;
  }
}
