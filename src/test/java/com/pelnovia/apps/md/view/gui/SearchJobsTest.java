/*
 * Drives the program's search features from its start and checks the results against three
 * checking transactions that the class setup adds once. The first test types into the main frame's
 * quick search field and reads the shown register's total. The other tests open Edit > Advanced
 * Search, fill its config panel, press its buttons and read the result register, a generated
 * report or the panel's date criterion. Every Swing read and write goes through onEdt. The
 * program, its root account and the checking account are static and shared by all four tests.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.ReportViewer;
import com.pelnovia.apps.md.view.gui.reporttool.ShowReportWindow;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.JDateField;

/** The frame's quick search field on a register, and Edit > Advanced Search -> report. */
public class SearchJobsTest {
  /**
   * Shared by all tests; set once in startProgram, so each test sees the same three added
   * transactions.
   */
  private static PelnoviaGUI gui;
  private static RootAccount root;
  private static Account checking;

  @BeforeClass
  public static void startProgram() throws Exception {
    gui = start().getGUI();
    root = gui.getCurrentAccount();
    checking = find(root, "Checking");
    onEdt(() -> {
      // The three amounts net to 10000 - 2500 - 700 = 6800, the unfiltered register total asserted
      // below.
      add(root, checking, find(root, "Groceries"), "Grocer", -2500);
      add(root, checking, find(root, "Salary"), "Salary", 10000);
      add(root, checking, find(root, "Groceries"), "Bakery", -700);
      return null;
    });
  }

  @Test
  public void quickSearchFieldNarrowsTheShownRegister() throws Exception {
    MainFrame frame = mainFrame();
    onEdt(() -> frame.selectAccount(checking));
    TxnRegister reg = null;
    // Polls up to 50 times, 100 ms apart, because the register appears some time after the account
    // is selected.
    for (int i = 0; i < 50 && (reg = onEdt(() -> first(frame, TxnRegister.class, null))) == null; i++) Thread.sleep(100);
    TxnRegister r = reg;
    // 6800 is the sum of the three setup transactions, before any filter.
    assertEquals(6800, (long) onEdt(r::getTxnValue));
    onEdt(() -> { frame.getSearchField().setText("bak"); return null; });
    // Only "Bakery" contains "bak", so the total drops to its -700.
    assertEquals(-700, (long) onEdt(r::getTxnValue));
    onEdt(() -> { frame.getSearchField().setText("nothing-like-this"); return null; });
    assertEquals(0, (long) onEdt(r::getTxnValue));
    onEdt(() -> { frame.getSearchField().setText(""); return null; });
    // Clearing the field brings back all three transactions and the 6800 total.
    assertEquals(6800, (long) onEdt(r::getTxnValue));
  }

  @Test
  public void advancedSearchListsMatchesAndMakesTheSearchReport() throws Exception {
    later(gui::showTxnSearch);
    TxnSearchWindow win = window(TxnSearchWindow.class);
    onEdt(() -> { first(win, TxnSearchConfigPanel.class, null).setDescription("Bak"); return null; });
    click(button(TxnSearchWindow.class, "Search"));
    assertEquals("the Bakery payment and its category side", 2, resultCount(win));
    click(button(TxnSearchWindow.class, "Generate Report"));
    Report report = first(window(ShowReportWindow.class), ReportViewer.class, null).getReport();
    // Joins the first report row's second and fourth labels, the date and the row's name.
    assertEquals("no date given: the earliest match dates the Beginning Balance",
        "01/10/2026 Beginning Balance", report.getRow(0).getLabel(1) + " " + report.getRow(0).getLabel(3));
  }

  @Test
  public void advancedSearchMatchingAnyCriterionListsWhatOnlyTheFirstCriterionMatches() throws Exception {
    // Windows already open are recorded before the search is opened, so window can pick out the
    // newly opened search window.
    Set<Window> open = new HashSet<>(Arrays.asList(Window.getWindows()));
    later(gui::showTxnSearch);
    TxnSearchWindow win = window(TxnSearchWindow.class, open);
    onEdt(() -> {
      TxnSearchConfigPanel config = first(win, TxnSearchConfigPanel.class, null);
      // Grouping type 1 makes any one matching criterion enough; the memo matches nothing, yet the
      // description alone still finds 2 rows.
      config.setGroupingType((byte) 1); // match any
      config.setDescription("Bak");
      config.setMemo("no memo like this");
      return null;
    });
    // The Search button is looked up inside this window only.
    click(first(win, javax.swing.AbstractButton.class, "Search"));
    assertEquals("the Bakery payment and its category side", 2, resultCount(win));
    onEdt(() -> { win.dispose(); return null; });
  }

  @Test
  public void aCustomStartDateTypedKeyByKeyIsKeptAndTakenWhenTheFieldIsLeft() throws Exception {
    Set<Window> open = new HashSet<>(Arrays.asList(Window.getWindows()));
    later(gui::showTxnSearch);
    TxnSearchConfigPanel config = first(window(TxnSearchWindow.class, open), TxnSearchConfigPanel.class, null);
    JDateField start = onEdt(() -> {
      // Every combo box in the panel is switched to "Custom Date", so the panel's date field takes
      // the typed value.
      for (JComboBox box : all(config, JComboBox.class)) box.setSelectedItem("Custom Date");
      JDateField f = first(config, JDateField.class, null);
      // Selecting all makes the first typed character replace the field's old text.
      f.selectAll();
      return f;
    });
    // Each character goes in through its own event-thread call, one replaceSelection per key.
    for (char c : "07/01/2026".toCharArray()) onEdt(() -> { start.replaceSelection("" + c); return null; }); // as a key does
    onEdt(() -> { // the field loses the focus
      // Calls the field's focus listeners directly with a FOCUS_LOST event, in place of moving the
      // real focus.
      for (FocusListener l : start.getFocusListeners()) l.focusLost(new FocusEvent(start, FocusEvent.FOCUS_LOST));
      return null;
    });
    assertEquals("07/01/2026", onEdt(start::getText));
    assertTrue("the finished date ticks the date criterion", onEdt(config::hasDateCriterion));
    // The typed 07/01/2026 comes back as the int 20260701, year, month and day.
    assertEquals(20260701, (int) onEdt(config::getMinimumDate));
    onEdt(() -> { SwingUtilities.getWindowAncestor(config).dispose(); return null; });
  }

  /**
   * Waits up to about 5 s for the results register, then pauses another 300 ms before counting, so
   * the count is not read from a register that is not yet filled.
   */
  private static int resultCount(TxnSearchWindow win) throws Exception {
    TxnRegister results = null;
    for (int i = 0; i < 50 && (results = onEdt(() -> first(win, TxnRegister.class, null))) == null; i++) Thread.sleep(100);
    TxnRegister res = results;
    Thread.sleep(300);
    return onEdt(() -> res.getTxnModel().getSize());
  }
}
