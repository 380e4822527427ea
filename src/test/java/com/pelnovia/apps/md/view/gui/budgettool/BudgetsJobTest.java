package com.pelnovia.apps.md.view.gui.budgettool;

import static com.pelnovia.apps.md.view.gui.R5Program.*;
import static org.junit.Assert.*;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.BudgetNode;

/**
 * Tools > budgets: a budget is made, copied and deleted in the budget list window and kept in the
 * saved file; its sidebar node shows the month's spending against the plan.
 */
public class BudgetsJobTest {

  @Test
  public void budgetIsMadeCopiedDeletedSavedAndShowsSpentAgainstPlanned() throws Exception {
    RootAccount root = start();
    Account groceries = find(root, "Groceries");
    int today = Util.getStrippedDateInt();
    onEdt(() -> { add(root, find(root, "Checking"), groceries, today, "Market", 12345); return null; });
    BudgetList budgets = root.getBudgetList();

    command("showbudgets");
    BudgetListWindow win = window(BudgetListWindow.class);
    click(button(BudgetListWindow.class, "New..."));
    BudgetInfoPanel info = panel();
    onEdt(() -> {
      first(info, JTextField.class, null).setText("Household");
      return null;
    });
    click(button(null, "+"));
    for (int i = 0; i < 50 && info.getBudgetTable().getRowCount() == 0; i++) Thread.sleep(100);
    onEdt(() -> {
      JTable t = info.getBudgetTable();
      t.getModel().setValueAt(groceries, 0, 2);
      t.getModel().setValueAt("400", 0, 0);
      return null;
    });
    click(button(null, "OK"));
    for (int i = 0; i < 50 && budgets.getBudgetCount() == 0; i++) Thread.sleep(100);
    assertEquals(1, budgets.getBudgetCount());
    Budget made = budgets.getBudget(0);
    assertEquals("Household", made.getName());
    assertEquals(1, made.getItemCount());
    assertEquals(40000, made.getItem(0).getAmount());
    assertSame(groceries, made.getItem(0).getTransferAccount());

    // copy it (Duplicate..., OK) then delete the copy (Delete..., Yes)
    JList list = first(win, JList.class, null);
    onEdt(() -> { list.setSelectedValue(made, true); return null; });
    click(button(BudgetListWindow.class, "Duplicate..."));
    panel();
    click(button(null, "OK"));
    for (int i = 0; i < 50 && budgets.getBudgetCount() < 2; i++) Thread.sleep(100);
    assertEquals(2, budgets.getBudgetCount());
    Budget copy = budgets.getBudget(0) == made ? budgets.getBudget(1) : budgets.getBudget(0);
    assertEquals("Copy of Household", copy.getName());
    assertEquals(40000, copy.getItem(0).getAmount());
    onEdt(() -> { list.setSelectedValue(copy, true); return null; });
    click(button(BudgetListWindow.class, "Delete..."));
    click(button(null, "Yes"));
    for (int i = 0; i < 50 && budgets.getBudgetCount() > 1; i++) Thread.sleep(100);
    assertEquals(1, budgets.getBudgetCount());
    click(button(BudgetListWindow.class, "Done"));

    // the budget is in the saved file
    BudgetList saved = saveAndReadBack().getBudgetList();
    assertEquals(1, saved.getBudgetCount());
    assertEquals("Household", saved.getBudget(0).getName());
    BudgetItem savedItem = saved.getBudget(0).getItem(0);
    assertEquals(40000, savedItem.getAmount());
    assertEquals("Groceries", savedItem.getTransferAccount().getAccountName());

    // the sidebar's budget node: 123.45 spent of 400.00 this month
    MainFrame frame = mainFrame();
    JTree tree = first(frame, JTree.class, null);
    onEdt(() -> {
      for (int row = 0; row < tree.getRowCount(); row++) {
        Object node = tree.getPathForRow(row).getLastPathComponent();
        if (node instanceof DefaultMutableTreeNode) node = ((DefaultMutableTreeNode) node).getUserObject();
        if (node instanceof BudgetNode) { tree.setSelectionRow(row); return null; }
      }
      fail("no budget node in the sidebar");
      return null;
    });
    BudgetDetailPanel detail = null;
    for (int i = 0; i < 50 && (detail = first(frame, BudgetDetailPanel.class, null)) == null; i++) Thread.sleep(100);
    assertNotNull(detail);
    JTable table = first(detail, JTable.class, null);
    BudgetItemBarView bar = onEdt(() -> (BudgetItemBarView) table.getCellRenderer(0, 6)
        .getTableCellRendererComponent(table, "", false, false, 0, 6));
    assertEquals("$ 400.00", bar.getBudgetLabel().getText());
    assertEquals("$ 123.45", bar.getModel().getActualAmount());
    assertEquals(0.3086, bar.getModel().getPercentage(), 0.001);
  }

  private static BudgetInfoPanel panel() throws Exception {
    for (int i = 0; i < 100; i++) {
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        if (!w.isShowing()) continue;
        BudgetInfoPanel p = first(w, BudgetInfoPanel.class, null);
        if (p != null) return p;
      }
      Thread.sleep(100);
    }
    fail("no budget editor");
    return null;
  }
}
