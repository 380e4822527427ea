/*
 * Starts the program, adds a credit card, two transactions dated today and a note reminder, opens
 * the summary page and checks its net worth and reminder labels. It then records a payment from a
 * plain thread and checks, through container listeners on each account view's list panel, that
 * every row removal happens on the event thread. Last it opens Preferences > Summary Page, counts
 * the offered views across its three lists, removes Net Worth from whichever side list holds it,
 * and checks that the page drops Net Worth but keeps the reminder. Helpers flatten list models and
 * walk component trees.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.RootAccount;

/**
 * View > summary page (pelnovia:gohome): the home page shows the program's views with the file's
 * figures; Preferences > Summary Page lists every view and a view removed there leaves the page.
 */
public class SummaryPageJobTest {

  @Test
  public void homePageShowsNetWorthAndRemindersAndFollowsItsSettings() throws Exception {
    RootAccount root = start().getGUI().getCurrentAccount();
    Account checking = find(root, "Checking");
    // A date three days ahead, in the int form that the reminder and the date formatter below both
    // take.
    int in3Days = UpcomingRemindersJobTest.daysFromToday(3);
    onEdt(() -> {
      Account visa = Account.makeAccount(Account.ACCOUNT_TYPE_CREDIT_CARD, "Visa", root.getCurrencyType(), root);
      root.addSubAccount(visa);
      add(root, checking, find(root, "Salary"), Util.getStrippedDateInt(), "Pay", -100000);
      add(root, visa, find(root, "Groceries"), Util.getStrippedDateInt(), "Market", 25000);
      root.getReminderSet().addReminder(new BasicReminder(-1, "Renew passport", in3Days, 0, 0, null, 0, null, 0, false, ""));
      return null;
    });
    command("gohome");
    RootAccountDetailPanel home = null;
    for (int i = 0; i < 50 && (home = first(mainFrame(), RootAccountDetailPanel.class, null)) == null; i++) Thread.sleep(100);
    assertNotNull(home);
    RootAccountDetailPanel page = home;
    // Gives the page's views time to fill before their labels are read.
    Thread.sleep(500);
    List<String> texts = onEdt(() -> labels(page));
    // Relies on label order: the label right after "Net Worth" is its amount, 1000.00 of pay less
    // the 250.00 Market charge.
    assertEquals("$ 750.00", texts.get(texts.indexOf("Net Worth") + 1));
    String when = new SimpleDateFormat("MM/dd/yyyy").format(Util.convertIntDateToLong(in3Days));
    assertTrue(texts.toString(), texts.contains(when) && texts.contains("Renew passport"));

    // a payment recorded off the event thread, as a download does: the account rows are rebuilt on the event thread
    List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
    onEdt(() -> {
      // Only the panels whose class is AccountView's inner ViewPanel get a listener on their
      // listPanel.
      for (JPanel p : all(page, JPanel.class)) if (p.getClass().getName().endsWith("AccountView$ViewPanel"))
        ((Container) field(p, "listPanel")).addContainerListener(new ContainerAdapter() {
          // Records for each removed row whether the removal ran on the event thread.
          public void componentRemoved(ContainerEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
        });
      return null;
    });
    Thread download = new Thread(() -> add(root, checking, find(root, "Salary"), Util.getStrippedDateInt(), "Bonus", -5000));
    // The payment is added from a plain thread; join makes sure it is finished before the polling
    // begins.
    download.start();
    download.join();
    for (int i = 0; i < 50 && onEventThread.isEmpty(); i++) Thread.sleep(100);
    assertFalse(onEventThread.isEmpty());
    // At least one removal must have been seen, and no removal may have happened off the event
    // thread.
    assertFalse(onEventThread.contains(false));

    // Preferences > Summary Page: all fifteen built-in views are offered; Net Worth is removed
    command("showprefs");
    PreferencesWindow prefs = window(PreferencesWindow.class);
    HomeViewSettings settings = first(prefs, HomeViewSettings.class, null);
    List<JList> lists = new ArrayList<>();
    // collect walks the tree in order, so the lists come back as available, left, right.
    collect(settings, JList.class, lists);   // available, left, right
    List<String> views = onEdt(() -> {
      List<String> names = new ArrayList<>();
      for (JList l : lists) names.addAll(names(l.getModel()));
      return names;
    });
    // Fifteen names across the three lists: each built-in view appears in exactly one of them.
    assertEquals(15, views.size());
    assertTrue(views.toString(), views.containsAll(List.of("Bank Accounts", "Credit Cards", "Net Worth",
        "Reminders", "Reminder Calendar", "Exchange Rates", "Expenses Graph", "Budget Bars", "Stock Prices")));
    // Net Worth sits in the left list (index 1) or the right one (index 2); side records which
    // one.
    int side = onEdt(() -> names(lists.get(1).getModel()).contains("Net Worth") ? 1 : 2);
    onEdt(() -> {
      first(prefs, JTabbedPane.class, null).setSelectedComponent(settings);
      lists.get(side).setSelectedValue(lists.get(side).getModel().getElementAt(
          names(lists.get(side).getModel()).indexOf("Net Worth")), false);
      return null;
    });
    List<javax.swing.AbstractButton> removes = new ArrayList<>();
    collect(settings, javax.swing.AbstractButton.class, removes);
    // Keeps only the Remove buttons; side - 1 then picks the one for the list that holds Net
    // Worth, assuming the buttons come in the same left-then-right order.
    removes.removeIf(b -> !"Remove".equals(b.getText()));
    click(removes.get(side - 1));
    // Waits until Net Worth has moved back to the available list before pressing OK.
    for (int i = 0; i < 50 && !onEdt(() -> names(lists.get(0).getModel())).contains("Net Worth"); i++) Thread.sleep(100);
    click(button(PreferencesWindow.class, "OK"));
    for (int i = 0; i < 50 && onEdt(() -> labels(page)).contains("Net Worth"); i++) Thread.sleep(100);
    assertFalse(onEdt(() -> labels(page)).contains("Net Worth"));
    // The reminder label is still there, so only the removed view left the page.
    assertTrue(onEdt(() -> labels(page)).contains("Renew passport"));
  }

  /**
   * String.valueOf turns each element, null included, into text for the name comparisons.
   */
  private static List<String> names(ListModel m) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < m.getSize(); i++) out.add(String.valueOf(m.getElementAt(i)));
    return out;
  }

  /** The texts of the showing labels on the page, top to bottom within each view. */
  private static List<String> labels(Component c) {
    // Only labels that are showing and have text are kept, each trimmed, so hidden views and
    // padding do not affect the checks.
    List<JLabel> found = new ArrayList<>();
    collect(c, JLabel.class, found);
    List<String> out = new ArrayList<>();
    for (JLabel l : found) if (l.isShowing() && l.getText() != null) out.add(l.getText().trim());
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
