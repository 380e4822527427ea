/*
 * Opens a dialog that collects transaction search criteria from a SearchField. Pressing button 0
 * accepts the search only when it is non-null and does not match everything, and then hides the
 * dialog. Otherwise the dialog beeps and stays open. Pressing button 2 clears the search and hides
 * the dialog. Callers read the outcome with getSearch once the dialog is hidden.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** A window that lets the user search for a range of transactions */
public class FindTxnWindow
  extends SecondaryDialog
  implements OKButtonListener
{

  private SearchField searchField;

  private TxnSearch search = null;

  public FindTxnWindow(PelnoviaGUI mdgui, Frame parent) {
    super(mdgui, parent, mdgui.getStr("find_txn"), true);

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(15, 15, 15, 15));

    searchField = new SearchField(mdgui, null);

    p.add(
      searchField,
      AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, false)
    );

    p.add(
      Box.createVerticalStrut(16),
      AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, false, false)
    );

    p.add(
      new OKButtonPanel(mdgui, this, 3),
      AwtUtil.getConstraints(0, 3, 1, 0, 5, 1, true, false)
    );

    getContentPane().add(p);

    AwtUtil.setupWindow(this, parent);
  }

  /**
   * Guards against re-entry: if either requestFocus call below leads back into this method, the
   * nested call returns at once and does not recurse.
   */
  private boolean requestingFocus = false;
  @Override
  public void requestFocus() {
    if (requestingFocus) { return; }
    try {
      requestingFocus = true;
      super.requestFocus();
      searchField.requestFocus();
    } finally {
      requestingFocus = false;
    }
  }

  public static TxnSearch getTxnSearch(PelnoviaGUI mdGUI) {
    FindTxnWindow win = new FindTxnWindow(mdGUI, null);
    win.setVisible(true);
    // Reads the result right after setVisible(true) returns, so it reflects the user's choice only
    // when that call blocks until the dialog is hidden.
    return win.getSearch();
  }

  public TxnSearch getSearch() {
    return search;
  }

  public void buttonPressed(int buttonNum) {
    if(buttonNum==0) {
      search = searchField.getTxnSearch();
      // Rejects a missing search or one that matches every transaction, so getSearch never returns
      // a search that filters nothing.
      if(search==null || search.matchesAll()) {
        search = null;
        getToolkit().beep();
        return;
      }
      setVisible(false);
    }
    else if(buttonNum==2) {
      search = null;
      setVisible(false);
    }
  }

}
