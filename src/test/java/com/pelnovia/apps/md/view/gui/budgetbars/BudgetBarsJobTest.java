/*
 * Adds a monthly budget with two categories and spending on each dated today, saves the file and
 * opens it again, then shows the summary page. The bars are read as "category actual of budgeted"
 * strings in page order and compared. The bars' Settings label is clicked, Dining Out is unticked
 * in the dialog's table, and after OK only the Groceries bar must remain. Helpers create budget
 * items and walk the component tree.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.RootAccount;

/**
 * The summary page's Budget Bars: on a file with a budget, each budgeted category gets a bar of
 * this month's spending against its plan; a category unticked in the bars' Settings leaves.
 */
public class BudgetBarsJobTest {

  @Test
  public void barsShowEachBudgetedCategorysMonthAndFollowTheirSettings() throws Exception {
    RootAccount first = start().getGUI().getCurrentAccount();
    int today = Util.getStrippedDateInt();
    onEdt(() -> {
      Account checking = find(first, "Checking");
      Budget b = new Budget(null, first);
      b.setName("Household");
      item(b, find(first, "Groceries"), 40000, today);
      item(b, find(first, "Dining Out"), 10000, today);
      first.getBudgetList().addBudget(b);
      // 12345 and 3000 show as $ 123.45 and $ 30.00 in the bars.
      add(first, checking, find(first, "Groceries"), today, "Market", 12345);
      add(first, checking, find(first, "Dining Out"), today, "Cafe", 3000);
      return null;
    });
    // Saves and then reopens the file, so the bars are built from what was stored.
    assertTrue(onEdt(() -> Main.mainObj.saveCurrentAccount()));
    assertTrue(onEdt(() -> Main.mainObj.openAccountBook(new File(home, ".pelnovia/Documents/Personal Finances.pelnovia"))));

    command("gohome");
    BudgetBarHomePage page = null;
    // Polls up to about 5 s for the bars page after the summary page is requested.
    for (int i = 0; i < 50 && (page = onEdt(() -> first(mainFrame(), BudgetBarHomePage.class, null))) == null; i++) Thread.sleep(100);
    assertNotNull(page);
    BudgetBarHomePage bars = page;
    // Dining Out comes before Groceries; each bar shows this month's spending against its budgeted
    // amount.
    assertEquals(List.of("Dining Out $ 30.00 of $ 100.00", "Groceries $ 123.45 of $ 400.00"), onEdt(() -> bars(bars)));

    // Settings: untick Dining Out, OK
    JLabel settings = onEdt(() -> {
      List<JLabel> labels = new ArrayList<>();
      collect(bars, JLabel.class, labels);
      // Null when no label reads exactly "Settings".
      for (JLabel l : labels) if ("Settings".equals(l.getText())) return l;
      return null;
    });
    later(() -> settings.dispatchEvent(new MouseEvent(settings, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false)));
    SettingsDialog dialog = window(SettingsDialog.class);
    onEdt(() -> {
      TableModel m = first(dialog, JTable.class, null).getModel();
      for (int r = 0; r < m.getRowCount(); r++) {
        // Column 1 holds the category name and column 0 its tick; Boolean.FALSE unticks it.
        if (String.valueOf(m.getValueAt(r, 1)).trim().equals("Dining Out")) m.setValueAt(Boolean.FALSE, r, 0);
      }
      return null;
    });
    click(button(SettingsDialog.class, "OK"));
    List<String> after = null;
    // The page is looked up again on each pass, and the poll stops once exactly one bar is left.
    for (int i = 0; i < 50 && (after = onEdt(() -> bars(first(mainFrame(), BudgetBarHomePage.class, null)))).size() != 1; i++) Thread.sleep(100);
    assertEquals(List.of("Groceries $ 123.45 of $ 400.00"), after);
  }

  private static void item(Budget b, Account category, long amount, int today) {
    // Each item is made by the budget's createItem, repeats monthly and starts on the first day of
    // this month.
    BudgetItem it = b.createItem();
    it.setTransferAccount(category);
    it.setAmount(amount);
    it.setInterval(BudgetItem.INTERVAL_MONTHLY);
    it.setIntervalStartDate(Util.firstDayInMonth(today));
  }

  /** "category actual of budgeted" per bar, top to bottom. */
  private static List<String> bars(Container page) {
    List<BudgetItemBarView> views = new ArrayList<>();
    collect(page, BudgetItemBarView.class, views);
    List<String> out = new ArrayList<>();
    for (BudgetItemBarView v : views) {
      // Gives, for example, "Groceries $ 123.45 of $ 400.00", with the actual amount taken from
      // the bar's model.
      out.add(v.getCategoryLabel().getText() + " " + v.getModel().getActualAmount() + " of " + v.getBudgetLabel().getText());
    }
    return out;
  }

  /**
   * Depth first, parent before children, with c itself included when it matches.
   */
  private static <T> void collect(Component c, Class<T> type, List<T> out) {
    if (type.isInstance(c)) out.add(type.cast(c));
    if (c instanceof Container) for (Component ch : ((Container) c).getComponents()) collect(ch, type, out);
  }
}
