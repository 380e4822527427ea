/*
 * Draws budget detail table cells. When the table's model is the detail panel's model and the cell
 * lies in its budget-bar column, it returns the controller's bar view for that row, colored for
 * selection. Any other cell, or a row past the controller's bars, falls back to default text
 * rendering.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer of the budget detail table. The budget bar column shows the bar view of the row
 * (from the budget detail controller); every other column is drawn as plain text.
 */
class DetailTableRenderer extends DefaultTableCellRenderer {

  private final BudgetDetailController _controller;

  DetailTableRenderer(MDResourceProvider resources, BudgetDetailController controller) {
    _controller = controller;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                 boolean hasFocus, int row, int column) {
    if (table.getModel() instanceof BudgetDetailPanel.DetailTableModel) {
      BudgetDetailPanel.DetailTableModel model = (BudgetDetailPanel.DetailTableModel) table.getModel();
      // The view column can differ from the model column once columns are reordered. Comparing
      // model indexes keeps the bar in its own column, and -1 means no such column.
      int modelColumn = table.convertColumnIndexToModel(column);
      // The row index is used directly as the bar index, so it must be below the bar count.
      if (modelColumn >= 0 && modelColumn == model.getBudgetBarColumnIndex()
          && row < _controller.getBarCount()) {
        BudgetItemBarView bar = _controller.getBarItem(row);
        if (bar != null) {
          // Opaque, so the selection or table background fills the whole cell behind the bar.
          bar.setOpaque(true);
          bar.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
          bar.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
          return bar;
        }
      }
    }
    return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  }
}
