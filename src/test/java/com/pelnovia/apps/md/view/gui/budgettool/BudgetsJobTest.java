/*
 * Drives the budget tool end to end on one running program. Grocery spending is first added over
 * the three whole months before the current one. A budget is then calculated from it in the
 * editor, duplicated, the duplicate deleted, the budget printed through the system print dialog,
 * and finally checked in a saved and re-read file and in the sidebar. The windows act
 * asynchronously, so each step polls with short sleeps until the model, the print queue or the
 * window tree changes. The local helpers find the budget editor panel and the print dialog's
 * button, and count finished print jobs through lpstat.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import javax.swing.JComboBox;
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
 * Tools > budgets: a budget is calculated from past spending, copied, deleted and printed in the
 * budget list window and kept in the saved file; its sidebar node shows the month's spending
 * against the plan.
 */
public class BudgetsJobTest {

  @Test
  public void budgetIsCalculatedCopiedDeletedPrintedSavedAndShowsSpentAgainstPlanned() throws Exception {
    RootAccount root = start().getGUI().getCurrentAccount();
    Account groceries = find(root, "Groceries");
    int today = Util.getStrippedDateInt();
    // First day of the month three months back; with the two later dates this spreads the three
    // purchases over the three whole months before the current one.
    int threeMonthsAgo = Util.incrementDate(Util.firstDayInMonth(today), 0, -3, 0);
    Account checking = find(root, "Checking");
    onEdt(() -> {
      // 600.00 spent on groceries over the last three whole months
      add(root, checking, groceries, threeMonthsAgo, "Market", 30000);
      add(root, checking, groceries, Util.incrementDate(threeMonthsAgo, 0, 1, 0), "Market", 15000);
      // One day before the current month starts, so this 150.00 falls in the last whole month and
      // not in the current month that the sidebar check uses later.
      add(root, checking, groceries, Util.incrementDate(Util.firstDayInMonth(today), 0, 0, -1), "Market", 15000);
      return null;
    });
    BudgetList budgets = root.getBudgetList();

    // New..., name it, Calculate from all dates, monthly: 200.00 a month on groceries
    command("showbudgets");
    BudgetListWindow win = window(BudgetListWindow.class);
    click(button(BudgetListWindow.class, "New..."));
    // Waits for the editor panel in whichever window shows it; its first text field takes the
    // budget name.
    BudgetInfoPanel info = panel();
    onEdt(() -> { first(info, JTextField.class, null).setText("Household"); return null; });
    click(button(null, "Calculate"));
    CalcBudgetWindow calc = window(CalcBudgetWindow.class);
    // Every combo box offering an "all dates" entry, compared without case, is set to it,
    // whichever of them holds the date range.
    onEdt(() -> {
      for (JComboBox box : all(calc, JComboBox.class)) {
        for (int i = 0; i < box.getItemCount(); i++) {
          if ("all dates".equalsIgnoreCase(String.valueOf(box.getItemAt(i)))) box.setSelectedIndex(i);
        }
      }
      return null;
    });
    click(button(CalcBudgetWindow.class, "OK"));
    // Waits up to five seconds for the calculation to fill the editor table, so OK is pressed only
    // after the calculated rows are in.
    for (int i = 0; i < 50 && info.getBudgetTable().getRowCount() == 0; i++) Thread.sleep(100);
    click(button(null, "OK"));
    // The list changes only after the editor closes, so the count is polled rather than read once.
    for (int i = 0; i < 50 && budgets.getBudgetCount() == 0; i++) Thread.sleep(100);
    assertEquals(1, budgets.getBudgetCount());
    Budget made = budgets.getBudget(0);
    assertEquals("Household", made.getName());
    assertEquals(1, made.getItemCount());
    // 600.00 over three months is 200.00 a month, held in hundredths as 20000.
    assertEquals(20000, made.getItem(0).getAmount());
    assertEquals(BudgetItem.INTERVAL_MONTHLY, made.getItem(0).getInterval());
    assertSame(groceries, made.getItem(0).getTransferAccount());

    // copy it (Duplicate..., OK) then delete the copy (Delete..., Yes)
    JList list = first(win, JList.class, null);
    onEdt(() -> { list.setSelectedValue(made, true); return null; });
    click(button(BudgetListWindow.class, "Duplicate..."));
    // Only waits for the duplicate's editor to open; its fields are left as they are.
    panel();
    click(button(null, "OK"));
    for (int i = 0; i < 50 && budgets.getBudgetCount() < 2; i++) Thread.sleep(100);
    assertEquals(2, budgets.getBudgetCount());
    // The copy's place in the list is not assumed: whichever entry is not the original is taken.
    Budget copy = budgets.getBudget(0) == made ? budgets.getBudget(1) : budgets.getBudget(0);
    assertEquals("Copy of Household", copy.getName());
    assertEquals(20000, copy.getItem(0).getAmount());
    onEdt(() -> { list.setSelectedValue(copy, true); return null; });
    click(button(BudgetListWindow.class, "Delete..."));
    click(button(null, "Yes"));
    for (int i = 0; i < 50 && budgets.getBudgetCount() > 1; i++) Thread.sleep(100);
    assertEquals(1, budgets.getBudgetCount());
    // Print: the print dialog is answered with Print and CUPS completes one more job
    int jobs = completedJobs();
    onEdt(() -> { list.setSelectedValue(made, true); return null; });
    click(button(BudgetListWindow.class, "Print"));
    click(printDialogButton());
    int after = jobs;
    // Gives the queue up to thirty seconds to report the new job.
    for (int i = 0; i < 300 && after == jobs; i++) { Thread.sleep(100); after = completedJobs(); }
    assertEquals(jobs + 1, after);
    click(button(BudgetListWindow.class, "Done"));

    // the budget is in the saved file
    BudgetList saved = saveAndReadBack().getBudgetList();
    assertEquals(1, saved.getBudgetCount());
    assertEquals("Household", saved.getBudget(0).getName());
    BudgetItem savedItem = saved.getBudget(0).getItem(0);
    assertEquals(20000, savedItem.getAmount());
    // Compared by name, since this account comes from the re-read file and not from the live
    // account tree.
    assertEquals("Groceries", savedItem.getTransferAccount().getAccountName());

    // the sidebar's budget node: 123.45 spent of 200.00 this month
    onEdt(() -> { add(root, checking, groceries, today, "Market", 12345); return null; });
    MainFrame frame = mainFrame();
    JTree tree = first(frame, JTree.class, null);
    onEdt(() -> {
      // Selects the first row whose node, or the user object inside a default tree node, is a
      // budget node; the detail panel is then polled for.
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
    // Asks the renderer of row 0, column index 6 for its component, which the test expects to be
    // the bar view holding the planned and actual figures.
    BudgetItemBarView bar = onEdt(() -> (BudgetItemBarView) table.getCellRenderer(0, 6)
        .getTableCellRendererComponent(table, "", false, false, 0, 6));
    assertEquals("$ 200.00", bar.getBudgetLabel().getText());
    assertEquals("$ 123.45", bar.getModel().getActualAmount());
    // 12345 / 20000 = 0.61725, within 0.001 of 0.617.
    assertEquals(0.617, bar.getModel().getPercentage(), 0.001);
  }

  /**
   * Counts the output lines of the completed-jobs listing. Error text is merged into the same
   * stream and so into the count. The whole stream is read before waiting on the process, so a
   * full pipe cannot stall it.
   */
  private static int completedJobs() throws Exception {
    Process p = new ProcessBuilder("lpstat", "-W", "completed", "-o").redirectErrorStream(true).start();
    int n = 0;
    try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
      while (r.readLine() != null) n++;
    }
    p.waitFor();
    return n;
  }

  /** The Print button of the system print dialog (not the budget list's own). */
  private static javax.swing.AbstractButton printDialogButton() throws Exception {
    // Polls 200 times at 100 ms, about twenty seconds, then fails; fail throws, so the null return
    // is never reached.
    for (int i = 0; i < 200; i++) {
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        // The budget list window is skipped because it has a Print button of its own; only another
        // showing dialog counts.
        if (!w.isShowing() || !(w instanceof javax.swing.JDialog) || w instanceof BudgetListWindow) continue;
        javax.swing.AbstractButton b = first(w, javax.swing.AbstractButton.class, "Print");
        if (b != null) return b;
      }
      Thread.sleep(100);
    }
    fail("no print dialog");
    return null;
  }

  /**
   * Polls every showing window up to 100 times at 100 ms for the editor panel and fails after
   * about ten seconds.
   */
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
