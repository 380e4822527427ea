package com.pelnovia.awt;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table meant for editing its cells in place: a key typed on a cell starts editing it and the
 * editor gets the keyboard focus, and an edit in progress is kept (stopped, not lost) when the
 * table loses the focus to another component.
 */
public class EditingTable extends JTable {

  public EditingTable(TableModel model) {
    super(model);
    setSurrendersFocusOnKeystroke(true);
    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
  }
}
