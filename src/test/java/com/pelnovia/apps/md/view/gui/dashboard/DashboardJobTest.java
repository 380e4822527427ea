/*
 * Checks the dashboard strip of the main window in its two View modes. A paycheck and a grocery
 * purchase are added today, along with a monthly 400.00 grocery budget. The budget is chosen
 * through the dashboard's own popup menu and its expense and income figures are read from the
 * labels, then Net Worth is switched on and its figure awaited. Label texts are gathered by a
 * depth-first walk, so their order follows the component tree.
 */
package com.pelnovia.apps.md.view.gui.dashboard;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.MainFrame;

/** View > Budget Status / Net Worth: the dashboard above the page shows the chosen budget's month, or the net worth. */
public class DashboardJobTest {

  @Test
  public void dashboardShowsTheChosenBudgetsSpendingThenTheNetWorth() throws Exception {
    RootAccount root = start().getGUI().getCurrentAccount();
    int today = Util.getStrippedDateInt();
    onEdt(() -> {
      Account checking = find(root, "Checking"), groceries = find(root, "Groceries");
      add(root, checking, find(root, "Salary"), today, "Pay", -100000);
      add(root, checking, groceries, today, "Market", 12345);
      Budget b = new Budget(null, root);
      b.setName("Household");
      BudgetItem it = b.createItem();
      it.setTransferAccount(groceries);
      it.setAmount(40000);
      it.setInterval(BudgetItem.INTERVAL_MONTHLY);
      // The budget period starts on the first day of the current month, so today's purchase falls
      // inside it.
      it.setIntervalStartDate(Util.firstDayInMonth(today));
      root.getBudgetList().addBudget(b);
      return null;
    });
    MainFrame frame = mainFrame();
    Dashboard dash = first(frame, Dashboard.class, null);
    assertNotNull(dash);

    // Budget Status (the default): choose the budget from the dashboard's own menu
    menuItem(frame, "Budget Status").doClick();
    // While no budget is chosen, the selector is found by its trimmed text.
    JLabel selector = onEdt(() -> label(dash, "No Budget Selected"));
    assertNotNull(selector);
    // A press at (2,2) on the label, the event a mouse would send, opens the budget menu.
    onEdt(() -> { selector.dispatchEvent(new MouseEvent(selector, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false)); return null; });
    JMenuItem choice = null;
    // The popup shows asynchronously, so its item is polled for up to five seconds.
    for (int i = 0; i < 50 && (choice = popupItem("Household")) == null; i++) Thread.sleep(100);
    assertNotNull(choice);
    click(choice);
    for (int i = 0; i < 50 && onEdt(() -> label(dash, "Household")) == null; i++) Thread.sleep(100);
    List<String> texts = onEdt(() -> texts(dash));
    assertTrue(texts.toString(), texts.contains("Household"));
    // Names come first, then their amounts: 123.45 spent on groceries and nothing shown as income.
    int at = texts.indexOf("Expenses:");   // a column of names, then a column of amounts
    assertEquals(List.of("Expenses:", "Income:", "$ 123.45", "$ 0.00"), texts.subList(at, at + 4));

    // Net Worth
    menuItem(frame, "Net Worth").doClick();
    // the figure is worked out on the background thread
    for (int i = 0; i < 50 && !onEdt(() -> texts(dash)).toString().contains("Net Worth:, $"); i++) Thread.sleep(100);
    // The wait above watches the joined label list for a "Net Worth:" label followed by one
    // starting with a dollar sign. The expected 876.55 is 1000.00 paid in less the 123.45 spent.
    texts = onEdt(() -> texts(dash));
    assertEquals(texts.toString(), "$ 876.55", texts.get(texts.indexOf("Net Worth:") + 1));
  }

  /**
   * Searches only the View menu and fails when the item is absent.
   */
  private static JMenuItem menuItem(MainFrame frame, String text) {
    JMenuBar bar = frame.getJMenuBar();
    for (int m = 0; m < bar.getMenuCount(); m++) {
      JMenu menu = bar.getMenu(m);
      if (menu == null || !"View".equals(menu.getText())) continue;
      for (int i = 0; i < menu.getItemCount(); i++) {
        JMenuItem item = menu.getItem(i);
        if (item != null && text.equals(item.getText())) return item;
      }
    }
    fail("no View menu item " + text);
    return null;
  }

  /**
   * Scans every window, popups included, for a showing item with exactly this text; null lets the
   * caller keep polling.
   */
  private static JMenuItem popupItem(String text) {
    for (Window w : Window.getWindows()) {
      List<JMenuItem> items = new ArrayList<>();
      collect(w, JMenuItem.class, items);
      for (JMenuItem i : items) if (i.isShowing() && text.equals(i.getText())) return i;
    }
    return null;
  }

  private static JLabel label(Component c, String text) {
    List<JLabel> found = new ArrayList<>();
    collect(c, JLabel.class, found);
    // The text is trimmed before comparing, so padded labels still match.
    for (JLabel l : found) if (l.getText() != null && text.equals(l.getText().trim())) return l;
    return null;
  }

  private static List<String> texts(Component c) {
    List<JLabel> found = new ArrayList<>();
    collect(c, JLabel.class, found);
    List<String> out = new ArrayList<>();
    // Only labels that are showing and have text are kept.
    for (JLabel l : found) if (l.isShowing() && l.getText() != null) out.add(l.getText().trim());
    return out;
  }

  private static <T> void collect(Component c, Class<T> type, List<T> out) {
    // Preorder walk: c is added before its children.
    if (type.isInstance(c)) out.add(type.cast(c));
    if (c instanceof Container) for (Component ch : ((Container) c).getComponents()) collect(ch, type, out);
  }
}
