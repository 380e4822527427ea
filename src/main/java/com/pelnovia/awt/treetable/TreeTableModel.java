package com.pelnovia.awt.treetable;

import javax.swing.tree.TreeModel;

/**
 * The model of a JTreeTable: a tree whose nodes are the table's rows, with the values of each
 * node's columns. Column 0 is the tree itself.
 */
public interface TreeTableModel extends TreeModel {
  public int getColumnCount();

  public String getColumnName(int column);

  public Class getColumnClass(int column);

  /** the value of the node's cell in the column */
  public Object getValueAt(Object node, int column);

  public boolean isCellEditable(Object node, int column);

  public void setValueAt(Object aValue, Object node, int column);
}
