/*
 * Switches VAT on and walks the three VAT screens in one test. Setting the preference and firing
 * the update does what Preferences OK would. The settings window then gives Groceries a 20% rate,
 * which stores the rate and a VAT account on the category. The transactions window, pointed at
 * Checking, splits a 120.00 grocery payment into goods and VAT without changing its total. The VAT
 * report built afterwards must show the matching subtotal label.
 */
package com.pelnovia.apps.md.view.gui.vat;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Test;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.JRateField;
import com.pelnovia.awt.treetable.JTreeTable;

/**
 * With VAT switched on (gen.use_vat): Tools > VAT/GST Settings gives Groceries a 20% rate, and Tools
 * > VAT/GST Transactions splits the VAT out of a 120.00 grocery payment; from the program's start.
 */
public class VATJobsTest {

  @Test
  public void vatIsSplitOutOfATransactionAtTheCategorysRate() throws Exception {
    PelnoviaGUI gui = start().getGUI();
    RootAccount root = gui.getCurrentAccount();
    gui.getPreferences().setSetting("gen.use_vat", true);
    onEdt(() -> { gui.getPreferences().firePreferencesUpdated(); return null; });   // Preferences OK
    assertTrue("Tools > VAT/GST Settings follows the preference",
               onEdt(() -> mainFrame().mainMenu.toolsExpensesVATEditorAction.isEnabled()));
    Account checking = find(root, "Checking");
    Account groceries = find(root, "Groceries");
    ParentTxn pay = onEdt(() -> add(root, checking, groceries, "Grocer", 12000));
    // Kept to show that splitting out VAT leaves the payment's total unchanged.
    long total = pay.getValue();

    later(() -> gui.showVATConfig(frame()));
    VATConfigWindow config = window(VATConfigWindow.class);
    onEdt(() -> {
      JTreeTable t = first(config, JTreeTable.class, null);
      int row = -1;
      for (int r = 0; r < t.getRowCount(); r++) if (t.getValueAt(r, 0) == groceries) row = r;
      if (row < 0) {                                  // expand the tree until Groceries shows
        // Expands each row. The row count is read afresh on every pass, so rows revealed by one
        // expansion are expanded in turn.
        for (int r = 0; r < t.getTreePart().getRowCount(); r++) t.getTreePart().expandRow(r);
        for (int r = 0; r < t.getRowCount(); r++) if (t.getValueAt(r, 0) == groceries) row = r;
      }
      assertTrue("Groceries in the VAT settings", row >= 0);
      // Column 2 is the rate cell; stopping the edit commits the typed 20 to the account.
      t.editCellAt(row, 2);
      ((JRateField) t.getEditorComponent()).setText("20");
      t.getCellEditor().stopCellEditing();
      return null;
    });
    assertEquals(20.0, groceries.getDoubleParameter("vat_pct", 0), 1e-9);
    // The rate setting also gives Groceries a VAT account, stored by id in vat_acct; the default
    // -1 is used when no id is stored.
    Account vatAcct = root.getAccountById(groceries.getIntParameter("vat_acct", -1));
    assertNotNull("a VAT account", vatAcct);

    later(() -> gui.showVATTxns(frame()));
    VATTxnsWindow txns = window(VATTxnsWindow.class);
    onEdt(() -> {
      first(txns, com.pelnovia.apps.md.view.gui.AccountChoice.class, null).setSelectedItem(checking);   // as picking it does
      TableModel m = vatTable(txns).getModel();
      assertEquals(1, m.getRowCount());
      // Setting the rate in column 4 splits the payment at once. 12000 with 20% included gives
      // 10000 for goods and 2000 for VAT.
      m.setValueAt("20", 0, 4);                       // the VAT rate column
      return null;
    });
    assertEquals(2, pay.getSplitCount());
    SplitTxn goods = pay.getSplit(0), vat = pay.getSplit(1);
    assertEquals(groceries, goods.getAccount());
    assertEquals(10000, goods.getAmount());
    assertEquals(vatAcct, vat.getAccount());
    assertEquals(2000, vat.getAmount());
    assertEquals(total, pay.getValue());              // the payment itself is unchanged

    // the VAT/GST report: the subtotal under the "From Groceries" heading is named for it
    String labels = onEdt(() -> {
      com.pelnovia.apps.md.view.gui.GraphReportGenerator report =
          com.pelnovia.apps.md.view.gui.GraphReportGenerator.getGenerator("VATReport", root, gui);
      report.getConfigPanel();                        // as Tools > Graphs and Reports shows it
      com.pelnovia.apps.md.view.gui.reporttool.Report r = (com.pelnovia.apps.md.view.gui.reporttool.Report) report.generate();
      StringBuilder sb = new StringBuilder();
      // Joins each row's first label with a bar, so an empty label shows as two bars in a row
      // between the heading and its total.
      for (int i = 0; i < r.getRowCount(); i++) sb.append(r.getRow(i).getLabel(0)).append('|');
      return sb.toString();
    });
    assertTrue(labels, labels.contains("From Groceries||Total From Groceries|"));
  }

  /**
   * Searches the component tree depth first for the table whose model is a VATTxnTableModel,
   * returning null if there is none.
   */
  private static JTable vatTable(java.awt.Container c) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof JTable && ((JTable) k).getModel() instanceof VATTxnTableModel) return (JTable) k;
      if (k instanceof java.awt.Container) { JTable t = vatTable((java.awt.Container) k); if (t != null) return t; }
    }
    return null;
  }

  /**
   * Turns mainFrame's checked InterruptedException into an unchecked one, so it can be called
   * inside the lambdas given to later.
   */
  private static MainFrame frame() {
    try { return mainFrame(); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }
}
