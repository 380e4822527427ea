/*
 * Starts the program once, fills the open file on the event thread with accounts, transfers and
 * three trades in a security, and opens the Graphs and Reports tool from the menu. Every test then
 * reaches a generator through that shared tool window. A generator is chosen in the tool's list by
 * its class's simple name, optionally given settings, and Generate is clicked. The new window is
 * the one missing from the set of windows taken before the click. Report checks find a row by its
 * first label and read one column's text, while graph checks read the data behind the chart. Tests
 * dispose their windows or remove added data in finally, so the base figures hold for the next
 * test.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYDataset;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.*;
import com.pelnovia.apps.md.view.gui.graphtool.GraphViewer;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.reporttool.RecordRow;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.ReportDelimitedExporter;
import com.pelnovia.apps.md.view.gui.reporttool.ReportViewer;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;

/**
 * Reports and graphs as a new user reaches them: the program is started, a file is made with
 * accounts, categories, transactions and a security, and Tools > Graphs and Reports is used
 * (runs under Xvfb). Figures: Current 5000 - 120.50 - 1000 - 500 - 2000 = 1379.50, Savings 500,
 * Brokerage cash 2000 - 500 - 600 + 350 = 1250 plus 15 shares at 80 = 1200; net worth 4329.50.
 */
public class GraphsAndReportsTest {
  /**
   * Shared by every test: the main window, the Graphs and Reports tool, and the run day.
   */
  private static MainFrame frame;
  private static GraphReportWindow tool;
  /**
   * All transactions are dated relative to the run day, so the date-range tests hold whatever day
   * they run.
   */
  private static final int TODAY = Util.getStrippedDateInt();

  @BeforeClass
  public static void startWithAFile() throws Exception {
    frame = start();
    // The model is changed on the event thread; checked exceptions are rethrown unchecked because
    // the Runnable cannot throw them.
    SwingUtilities.invokeAndWait(() -> {
      try { fill(frame.getGUI().getMain().getCurrentAccount()); } catch (Exception e) { throw new RuntimeException(e); }
    });
    JMenuItem item = findMenu(frame.getJMenuBar(), "Graphs and Reports");
    assertNotNull(item);
    // Windows open before the click, so that window() can pick out the tool when it appears.
    Set<Window> before = windows();
    SwingUtilities.invokeLater(item::doClick);
    tool = window(GraphReportWindow.class, before);
  }

  private static void fill(RootAccount root) throws Exception {
    CurrencyType usd = root.getCurrencyTable().getBaseType();
    Account current = add(root, Account.makeAccount(Account.ACCOUNT_TYPE_BANK, "Current", usd, root));
    Account savings = add(root, Account.makeAccount(Account.ACCOUNT_TYPE_BANK, "Savings", usd, root));
    Account brokerage = add(root, Account.makeAccount(Account.ACCOUNT_TYPE_INVESTMENT, "Brokerage", usd, root));
    Account salary = root.getAccountByName("Salary", Account.ACCOUNT_TYPE_INCOME);
    // Salary is reused if the new file already has it and is created otherwise; Groceries is taken
    // as found.
    if (salary == null) salary = add(root, Account.makeAccount(Account.ACCOUNT_TYPE_INCOME, "Salary", usd, root));
    Account groceries = root.getAccountByName("Groceries", Account.ACCOUNT_TYPE_EXPENSE);
    Account rent = add(root, Account.makeAccount(Account.ACCOUNT_TYPE_EXPENSE, "Rent", usd, root));
    // Amounts are in cents: 500000 is the 5,000.00 salary.
    txn(root, current, "", "Employer", 500000, salary);
    txn(root, current, "101", "Market", -12050, groceries);
    txn(root, current, "103", "Landlord", -100000, rent);
    txn(root, current, "", "To savings", -50000, savings);
    txn(root, current, "", "To brokerage", -200000, brokerage);
    CurrencyTable table = root.getCurrencyTable();
    // ACME has four decimals for shares, so 100000 is 10 shares and 50000 is 5.
    CurrencyType acme = new CurrencyType(-1, "ACME", "Acme Corp", 1.0, 4, "", "", "ACME", TODAY,
                                         CurrencyType.CURRTYPE_SECURITY, table);
    table.addCurrencyType(acme);
    // The rate is kept per base unit, 1 / 80, so one share is worth 80.00.
    acme.setUserRate(1 / 80.0);
    SecurityAccount sec = new SecurityAccount("Acme Corp", -1, acme, null, null, brokerage);
    brokerage.addSubAccount(sec);
    // Buys 10 shares at 50 two days ago and 10 at 60 yesterday, then sells 5 at 70 today: cash
    // 2000 - 500 - 600 + 350 = 1250, with 15 shares left.
    trade(root, brokerage, sec, Util.incrementDate(TODAY, 0, 0, -2), InvestTxnType.BUY, 100000, 50, 50000, 0, null);
    trade(root, brokerage, sec, Util.incrementDate(TODAY, 0, 0, -1), InvestTxnType.BUY, 100000, 60, 60000, 0, null);
    trade(root, brokerage, sec, TODAY, InvestTxnType.SELL, 50000, 70, 35000, 0, null);
  }

  private static Account add(RootAccount root, Account a) { root.addSubAccount(a); return a; }

  private static void txn(RootAccount root, Account acct, String chk, String desc, long amt, Account other) {
    ParentTxn p = new ParentTxn(TODAY, TODAY, 0L, chk, acct, desc, "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    p.addSplit(new SplitTxn(p, amt, 1.0, other, desc, -1L, AbstractTxn.STATUS_UNRECONCILED));
    root.getTransactionSet().addNewTxn(p);
  }

  /** As the investment register stores a buy or sell. */
  private static ParentTxn trade(RootAccount root, Account brokerage, SecurityAccount sec, int date,
                                 InvestTxnType type, long shares, double price, long amount, long fee, Account feeAcct) {
    ParentTxn p = new ParentTxn(date, date, 0L, "", brokerage, type.name(), "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    InvestFields f = new InvestFields();
    f.txnType = type;
    f.hasSecurity = f.hasShares = f.hasPrice = f.hasAmount = true;
    f.security = sec;
    f.shares = shares;
    // The price goes in as the raw rate between the security and the account's currency, worked
    // out from 1 / price.
    f.price = CurrencyUtil.getRawRate(sec.getCurrencyType(), brokerage.getCurrencyType(), 1 / price);
    f.amount = amount;
    f.hasFee = true;
    f.fee = fee;
    f.feeAcct = feeAcct;
    f.storeFields(p);
    TxnUtil.setInvstTxnType(p, type);
    root.getTransactionSet().addNewTxn(p);
    return p;
  }

  @Test
  public void reportsShowTheFilesFiguresGroupedWithSubtotals() throws Exception {
    Report worth = report(generate("NetWorthReport"));
    assertEquals("$ 4,329.50", cell(worth, "Total", 1));
    assertEquals("$ 1,379.50", cell(worth, "Current", 1));

    Report detailed = report(generate("DetailedCashFlowReport"));
    // Row labels are matched exactly, including their leading spaces.
    assertEquals("$ 120.50", cell(detailed, "   Groceries - TOTAL", 4));
    assertEquals("$ 1,000.00", cell(detailed, "   Rent - TOTAL", 4));
    assertEquals("$ 1,120.50", cell(detailed, "EXPENSES - TOTAL", 4));
    // 5,000.00 of income minus 1,120.50 of expenses leaves 3,879.50.
    assertEquals("$ 3,879.50", cell(detailed, "TOTAL INCOME - EXPENSES", 4));

    Report gains = report(generate("CapitalGainsReport"));
    assertEquals("$ 75.00", cell(gains, "Total: ", 7));   // 350 - 5 x (1100 / 20)
  }

  @Test
  public void investmentTxnsByCategoryTotalTheFeesOfTradesWithNoCategory() throws Exception {
    RootAccount root = frame.getGUI().getCurrentAccount();
    Account brokerage = find(root, "Brokerage");
    // A buy of 1 share at 80 with a 9.95 fee booked to Rent; finally removes it so that the other
    // tests keep the base figures.
    ParentTxn buy = onEdt(() -> trade(root, brokerage, (SecurityAccount) find(brokerage, "Acme Corp"), TODAY,
                                      InvestTxnType.BUY, 10000, 80, 8000, 995, find(root, "Rent")));
    try {
      com.pelnovia.util.StreamTable settings = new com.pelnovia.util.StreamTable();
      settings.put("group_by", 8);   // category
      Window win = generate("InvestTxnReport", settings);
      Report r = report(win);
      String blank = frame.getGUI().getStr("report_blank_category") + frame.getGUI().getStr("report_total_suffix");
      int row = 0;
      while (!blank.equals(r.getRow(row).getLabel(3))) row++;   // the subtotal of the buys and the sale
      // The 9.95 fee must show as -9.95 in column 8 of that subtotal.
      assertEquals("-9.95", String.valueOf(r.getRow(row).getLabel(8)).trim());
      SwingUtilities.invokeAndWait(win::dispose);
    } finally {
      onEdt(() -> { root.getTransactionSet().removeTxn(buy); return null; });
    }
  }

  @Test
  public void portfolioTotalsShowNoneForAnROIThatCannotBeWorkedOut() throws Exception {
    // The Total row's ROI column must read None rather than a number.
    assertEquals("None", cell(report(generate("PortfolioReport")), "Total: ", 10));
  }

  @Test
  public void cashFlowByMonthTotalsTheBalanceRowsByTheirFirstAndLastMonth() throws Exception {
    com.pelnovia.util.StreamTable settings = new com.pelnovia.util.StreamTable();
    settings.put("daterange_option", "custom_date");
    // The range runs from one month before today to one month after, grouped by month.
    MDURLUtil.putDate(settings, "start_date", Util.incrementDate(TODAY, 0, -1, 0));
    MDURLUtil.putDate(settings, "end_date", Util.incrementDate(TODAY, 0, 1, 0));
    settings.put("group_by", "month");
    Window win = generate("RealCashFlowReport", settings);
    Report r = report(win);
    String ending = frame.getGUI().getStr("rec_end_bal");
    // The last column is the total, and the one before it is the last month.
    int total = r.getColumnCount() - 1;
    // The ending balance of the total must equal the last month's.
    assertEquals("$ 1,879.50", cell(r, ending, total - 1));   // Current 1379.50 + Savings 500
    assertEquals("$ 1,879.50", cell(r, ending, total));
    String starting = frame.getGUI().getStr("rec_start_bal");
    // The total's starting balance must equal the first month's, not the sum of the months.
    assertEquals(cell(r, starting, 1), cell(r, starting, total));
    SwingUtilities.invokeAndWait(win::dispose);
  }

  @Test
  public void aRunningBalanceTotalStopsAtTheRangeEnd() throws Exception {
    com.pelnovia.util.StreamTable settings = new com.pelnovia.util.StreamTable();
    settings.put("daterange_option", "custom_date");
    MDURLUtil.putDate(settings, "start_date", Util.incrementDate(TODAY, 0, 0, -2));
    MDURLUtil.putDate(settings, "end_date", Util.incrementDate(TODAY, 0, 0, -1));
    settings.put("account", "Brokerage");
    settings.put("all_accounts", false);
    // Only Brokerage, and only the two days of the buys.
    Window win = generate("TxnReport", settings);
    // only the two buys are in the range: 0 - 500 - 600, not the later transfer and sale
    assertEquals("$ -1,100.00", cell(report(win), frame.getGUI().getStr("report_total"), 7));
    SwingUtilities.invokeAndWait(win::dispose);
  }

  @Test
  public void reportIsSavedCopiedMemorizedAndReopened() throws Exception {
    Window win = generate("NetWorthReport");
    Window save = clickAndWait(win, "Save");
    File csv = File.createTempFile("networth", ".csv");
    // createTempFile made an empty file; deleting it leaves room for Save to write the file
    // afresh.
    csv.delete();
    SwingUtilities.invokeAndWait(() -> {
      // Index 2 of the format combo; the check below shows that it writes comma-delimited text.
      first(save, JComboBox.class, null).setSelectedIndex(2);
      first(save, JTextField.class, null).setText(csv.getPath());
    });
    click(first(save, AbstractButton.class, "OK"));
    waitFor(csv);
    String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
    // The saved text uses a space as the thousands separator, while the clipboard copy below uses
    // a comma.
    assertTrue(text, text.contains("\nTotal,$ 4 329.50"));

    // The clipboard is read only after invokeAndWait returns, so the copy has already run.
    SwingUtilities.invokeAndWait(first(win, AbstractButton.class, "Copy")::doClick);
    String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(copied, copied.contains("\nTotal\t$ 4,329.50"));

    Window memo = clickAndWait(win, "Memorize");
    SwingUtilities.invokeAndWait(() -> first(memo, JTextField.class, null).setText("Year end"));
    click(first(memo, AbstractButton.class, "OK"));
    // Waits up to about 5 seconds for the memorize dialog to close before the report is disposed.
    for (int i = 0; i < 50 && memo.isShowing(); i++) Thread.sleep(100);
    SwingUtilities.invokeAndWait(win::dispose);

    select("MemorizedReport");
    JList memorized = null;
    // Among the tool's lists, the showing one whose first entry is the memorized name is used; a
    // later match replaces an earlier one.
    for (JList l : lists(tool)) if (l.isShowing() && l.getModel().getSize() > 0 && "Year end".equals(String.valueOf(l.getModel().getElementAt(0)))) memorized = l;
    assertNotNull("memorized report listed", memorized);
    // Copied into a final local so that the lambda can use it.
    JList m = memorized;
    SwingUtilities.invokeAndWait(() -> m.setSelectedIndex(0));
    Window again = clickAndWait(tool, "Generate");
    assertEquals("Year end (Memorized)", ((Dialog) again).getTitle());
    assertEquals("$ 4,329.50", cell(report(again), "Total", 1));
    SwingUtilities.invokeAndWait(again::dispose);

    // renamed (as MemorizedReport's Rename does), its sidebar entry follows
    SwingUtilities.invokeAndWait(() -> frame.getGUI().getCurrentAccount().getMemorizedItemManager()
        .changeMemorizedReportName("Year end", "Year close"));
    Thread.sleep(300);
    // Gathers the text of every node in the main window's tree.
    String sidebar = onEdt(() -> String.valueOf(com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory.getNodesFromTree(
        first(frame, javax.swing.JTree.class, null).getModel()).stream()
        .map(n -> n.getText()).collect(java.util.stream.Collectors.toList())));
    assertTrue(sidebar, sidebar.contains("Year close (Memorized)") && !sidebar.contains("Year end (Memorized)"));

    // the same report from its URI, as of yesterday: only the two buys (-1100 cash, 20 shares at 80)
    int before = Util.incrementDate(TODAY, 0, 0, -1);
    String asOf = new com.pelnovia.util.CustomDateFormat("m/d/y").format(before);
    Set<Window> open = windows();
    // showURL runs later on the event thread, so the report window is found by comparing against
    // the windows open before.
    SwingUtilities.invokeLater(() -> frame.getGUI().getMain().showURL("pelnovia:showreport:NetWorthReport?as_of=" + asOf));
    Report old = report(window(Dialog.class, open));
    assertTrue(old.getSubTitle(), old.getSubTitle().endsWith(frame.getGUI().getPreferences().getShortDateFormatter().format(before)));
    // -1100 + 1600 = 500.00, since Current's transactions and the Brokerage transfer are all dated
    // today.
    assertEquals("$ 500.00", cell(old, "Total", 1));
  }

  @Test
  public void aLineBreakInALabelStaysInsideItsDelimitedRecord() throws Exception {
    Report r = new Report(new String[] { "Payee", "Amount" });
    // A label with a line break, to check that both exporters keep it inside one record.
    r.addRow(new RecordRow(new String[] { "Two\nlines", "1.00" }, null, null, null, null));
    ByteArrayOutputStream saved = new ByteArrayOutputStream(), copied = new ByteArrayOutputStream();
    GraphReportUtil.exportDelimited(saved, ',', r, new int[] { 0, 1 });
    new ReportDelimitedExporter(ReportDelimitedExporter.ExportFormat.COMMADEL, '.', StandardCharsets.UTF_8).export(r, copied);
    // Each output must end with the break written as a backslash and n inside the field, followed
    // by the record's own line end.
    for (ByteArrayOutputStream out : Arrays.asList(saved, copied))
      assertTrue(out.toString(), out.toString().endsWith("\nTwo\\nlines,1.00\n"));
  }

  @Test
  public void graphsDrawTheFilesFiguresAndSaveAsAnImage() throws Exception {
    Window win = generate("NetWorthGraph");
    GraphViewer viewer = first(win, GraphViewer.class, null);
    // getMainGraph is called through reflection with setAccessible.
    java.lang.reflect.Method m = viewer.getGraphSet().getClass().getDeclaredMethod("getMainGraph");
    m.setAccessible(true);
    XYDataset data = (XYDataset) m.invoke(viewer.getGraphSet());
    int last = data.getItemCount(0) - 1;
    // The last point is net worth in cents, 432950 for 4,329.50, within half a cent.
    assertEquals(432950, data.getYValue(0, last), 0.5);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    viewer.saveGraph(out);   // what the Save button writes to the chosen file
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    assertNotNull(img);
    // The saved image must be exactly as wide as the viewer.
    assertEquals(viewer.getWidth(), img.getWidth());
    SwingUtilities.invokeAndWait(win::dispose);
  }

  @Test
  public void accountBalanceOverAllDatesCountsEveryTransactionOfTheFirstDay() throws Exception {
    // Brokerage with its security, all dates by day: the first day holds both sides of a buy
    com.pelnovia.util.StreamTable settings = new com.pelnovia.util.StreamTable();
    settings.put("daterange_option", "all_dates");
    settings.put("group_by", "day");
    settings.put("include_subaccounts", true);
    settings.put("account", "Brokerage");
    Window win = generate("AccountBalanceGraph", settings);
    GraphViewer viewer = first(win, GraphViewer.class, null);
    java.lang.reflect.Method m = viewer.getGraphSet().getClass().getDeclaredMethod("getMainGraph");
    m.setAccessible(true);
    XYDataset data = (XYDataset) m.invoke(viewer.getGraphSet());
    assertEquals(245000, data.getYValue(0, data.getItemCount(0) - 1), 0.5);   // cash 1250 + 15 shares at 80
    SwingUtilities.invokeAndWait(win::dispose);
  }

  @Test
  public void aCumulativePieTakesASeriesWithNoPointsAsZero() throws Exception {
    CurrencyType usd = frame.getGUI().getCurrentAccount().getCurrencyTable().getBaseType();
    com.pelnovia.apps.md.view.gui.graphtool.GraphSet g = new com.pelnovia.apps.md.view.gui.graphtool.GraphSet("Expenses");
    // A series whose four values are all empty strings.
    g.addTimeSeries("Rent", new String[] {"", "", "", ""}, usd, null);
    // makePieDataFromXYData must treat those values as zero and return 0 rather than fail.
    assertEquals(0, g.makePieDataFromXYData(usd, '.', true));
  }

  @Test
  public void aSidebarGraphThatDrewNothingTakesNewSettings() throws Exception {
    // Graphs & Reports > Currency History: its first settings (no rate history) draw nothing
    javax.swing.JTree tree = onEdt(() -> first(frame, javax.swing.JTree.class, null));
    onEdt(() -> {
      // Selects the Currency History row of the sidebar tree by its node text.
      for (int row = 0; row < tree.getRowCount(); row++) {
        Object node = tree.getPathForRow(row).getLastPathComponent();
        if ("Currency History".equals(((com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode) node).getText())) {
          tree.setSelectionRow(row);
          break;
        }
      }
      return null;
    });
    // A fixed pause so that the sidebar graph has time to draw.
    Thread.sleep(1500);
    Set<Window> open = windows();
    click(button(MainFrame.class, "Edit"));
    // The Edit click opens a settings dialog, found as the new Dialog.
    Window edit = window(Dialog.class, open);
    click(first(edit, AbstractButton.class, "OK"));
    for (int i = 0; i < 50 && edit.isShowing(); i++) Thread.sleep(100);
    assertFalse("OK takes the settings and draws again", edit.isShowing());
  }

  @Test
  public void aSidebarNarrowerThanItsTreeStillDrawsTheRows() throws Exception {
    javax.swing.JTree tree = onEdt(() -> first(frame, javax.swing.JTree.class, null));
    BufferedImage img = onEdt(() -> {
      java.awt.Dimension size = tree.getSize();
      // The tree is made 300 pixels wider than its visible part, then painted with the clip set to
      // what is visible.
      tree.setSize(tree.getVisibleRect().width + 300, size.height);   // a long name in a narrow sidebar
      java.awt.Rectangle vis = tree.getVisibleRect();
      BufferedImage i = new BufferedImage(vis.x + vis.width, vis.y + vis.height, BufferedImage.TYPE_INT_ARGB);
      java.awt.Graphics2D g = i.createGraphics();
      g.setClip(vis);
      tree.getUI().paint(g, tree);
      // The size is restored on the event thread before the image is returned.
      tree.setSize(size);
      return i;
    });
    boolean drawn = false;
    // An ARGB image starts with every pixel at 0, so any other value means a row was drawn.
    for (int x = 0; x < img.getWidth() && !drawn; x++)
      for (int y = 0; y < img.getHeight() && !drawn; y++) drawn = img.getRGB(x, y) != 0;
    assertTrue("rows drawn", drawn);
  }

  // ---- driving the window ----

  private static synchronized Window generate(String generatorClass) throws Exception {
    // Selects the generator by class name and clicks Generate with its current settings.
    select(generatorClass);
    return clickAndWait(tool, "Generate");
  }

  private static Window generate(String generatorClass, com.pelnovia.util.StreamTable settings) throws Exception {
    select(generatorClass);
    JList list = first(tool, JList.class, null);
    // The selected list value is the generator itself; the settings reach it on the event thread
    // before Generate.
    GraphReportGenerator gen = onEdt(() -> (GraphReportGenerator) list.getSelectedValue());
    SwingUtilities.invokeAndWait(() -> gen.setParameters(settings));
    return clickAndWait(tool, "Generate");
  }

  private static void select(String generatorClass) throws Exception {
    JList list = first(tool, JList.class, null);
    int idx = -1;
    for (int i = 0; i < list.getModel().getSize(); i++) {
      // Keeps the last matching index, or -1 when none matches, and the assert then reports the
      // class name.
      if (list.getModel().getElementAt(i).getClass().getSimpleName().equals(generatorClass)) idx = i;
    }
    assertTrue(generatorClass, idx >= 0);
    final int at = idx;
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(at));
  }

  private static Report report(Window w) {
    return first(w, ReportViewer.class, null).getReport();
  }

  private static String cell(Report r, String label, int col) {
    for (int i = 0; i < r.getRowCount(); i++) {
      // Returns the trimmed text of the first row whose first label is exactly this text, and
      // fails the test if there is none.
      if (label.equals(r.getRow(i).getLabel(0))) return r.getRow(i).getLabel(col).trim();
    }
    fail("no row " + label + " in " + r.getTitle());
    return null;
  }

  private static Set<Window> windows() { return new HashSet<>(Arrays.asList(Window.getWindows())); }

  private static Window clickAndWait(Window in, String text) throws Exception {
    Set<Window> before = windows();
    click(first(in, AbstractButton.class, text));
    // Returns the window that was not open before the click.
    return window(Window.class, before);
  }

  private static void waitFor(File f) throws InterruptedException {
    // Waits up to about 5 seconds for the file to have content, then returns either way.
    for (int i = 0; i < 50 && f.length() == 0; i++) Thread.sleep(100);
  }

  private static java.util.List<JList> lists(Component c) {
    java.util.List<JList> out = new java.util.ArrayList<>();
    if (c instanceof JList) out.add((JList) c);
    // Collects JLists depth-first through every nested container.
    if (c instanceof Container) for (Component child : ((Container) c).getComponents()) out.addAll(lists(child));
    return out;
  }

  private static JMenuItem findMenu(MenuElement m, String text) {
    // Searches depth-first through the menu tree; the first item with exactly this text wins.
    if (m instanceof JMenuItem && text.equals(((JMenuItem) m).getText())) return (JMenuItem) m;
    for (MenuElement e : m.getSubElements()) {
      JMenuItem r = findMenu(e, text);
      if (r != null) return r;
    }
    return null;
  }
}
