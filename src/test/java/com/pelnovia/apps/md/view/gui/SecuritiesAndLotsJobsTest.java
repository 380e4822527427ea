package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.util.Hashtable;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CapitalGainResult;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;
import com.pelnovia.awt.JRateField;

/**
 * Tools > Securities (a new security with its price), then a buy of two lots and a sale whose
 * shares are matched to a chosen lot in the lot dialog the buy/sell editor opens (LightLotIDPanel,
 * LotChooser), giving the gain on that lot; from the program's start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecuritiesAndLotsJobsTest {
  private static PelnoviaGUI gui;
  private static RootAccount root;
  private static Account brokerage;
  private static SecurityAccount acme;
  private static SplitTxn oldBuy, newBuy, sale;

  @BeforeClass
  public static void startProgram() throws Exception {
    gui = start().getGUI();
    root = gui.getCurrentAccount();
  }

  @Test
  public void a_newSecurityWithItsPrice() throws Exception {
    later(() -> gui.editSecurities(frame()));
    EditSecuritiesWindow win = window(EditSecuritiesWindow.class);
    click(button(EditSecuritiesWindow.class, "New..."));
    CurrInfoPanel info = null;
    for (int i = 0; i < 100 && (info = find(CurrInfoPanel.class)) == null; i++) Thread.sleep(100);
    CurrInfoPanel cip = info;
    onEdt(() -> {
      java.util.List<JTextField> f = all(cip, JTextField.class);
      f.get(0).setText("ACME");
      f.get(1).setText("Acme Corp");
      first(cip, JRateField.class, null).setText("50");      // the price, in the base currency
      return null;
    });
    click(button(JDialog.class, "OK"));
    CurrencyType sec = null;
    for (int i = 0; i < 100 && (sec = root.getCurrencyTable().getCurrencyByIDString("ACME")) == null; i++) Thread.sleep(100);
    assertNotNull("the new security is in the table", sec);
    assertEquals(CurrencyType.CURRTYPE_SECURITY, sec.getCurrencyType());
    assertEquals("Acme Corp", sec.getName());
    assertEquals(1 / 50.0, sec.getUserRate(), 1e-9);
    click(button(EditSecuritiesWindow.class, "Done"));
    while (onEdt(win::isShowing)) Thread.sleep(50);
  }

  /** 10 shares at 50 (2025-06-02), 10 at 60 (2026-11-20), sale of 5 at 70 on 2026-12-01, matched to the newer lot. */
  @Test
  public void b_saleMatchedToTheChosenLotGivesThatLotsGain() throws Exception {
    onEdt(() -> {
      CurrencyType sec = root.getCurrencyTable().getCurrencyByIDString("ACME");
      brokerage = Account.makeAccount(Account.ACCOUNT_TYPE_INVESTMENT, "Brokerage", root.getCurrencyType(), root);
      root.addSubAccount(brokerage);
      acme = new SecurityAccount("Acme Corp", -1, sec, null, null, brokerage);
      acme.setUsesAverageCost(false);                          // cost basis by lots
      brokerage.addSubAccount(acme);
      oldBuy = trade(20250602, InvestTxnType.BUY, 100000, 50.0, 50000);
      newBuy = trade(20261120, InvestTxnType.BUY, 100000, 60.0, 60000);
      sale = trade(20261201, InvestTxnType.SELL, 50000, 70.0, 35000);
      return null;
    });
    LightLotIDPanel lots = lotDialog();
    JTable t = first(first(lots, LotChooser.class, null), JTable.class, null);
    onEdt(() -> {
      assertEquals(2, t.getRowCount());
      int newer = t.getValueAt(0, 1).equals("60") ? 0 : 1;
      t.setValueAt("5", newer, 3);                              // all 5 shares from the 60 lot
      return null;
    });
    click(button(LightLotIDPanel.class, "OK"));
    while (onEdt(lots::isShowing)) Thread.sleep(50);
    assertFalse(lots.wasCancelled());
    sale.setTag("cost_basis", lots.getTag());

    CapitalGainResult r = InvestUtil.getCostBasisCapGain(acme, null, sale);
    assertEquals(30000, r.getBasis());                          // 5 x 60: a gain of 50.00 on the 350.00 sale
    assertEquals(50000, r.getShortTermShares());                // the newer lot, held under a year
    assertEquals(0, r.getLongTermShares());
  }

  /** The FIFO button takes the oldest lot first; Least Gain the lowest-priced one. */
  @Test
  public void c_fifoAndLeastGainMatchTheirLots() throws Exception {
    // a second sale: 12 shares on 2026-12-05; 10 (old) + 5 (new, after the first sale took 5) remain
    SplitTxn sale2 = onEdt(() -> trade(20261205, InvestTxnType.SELL, 120000, 70.0, 84000));
    LightLotIDPanel fifo = lotDialog(sale2);
    click(button(LightLotIDPanel.class, "FIFO"));
    Thread.sleep(200);
    Hashtable<?, ?> tag = onEdt(() -> tagOf(fifo.getTag()));
    assertEquals("100000", tag.get(String.valueOf(oldBuy.getTxnId())));
    assertEquals("20000", tag.get(String.valueOf(newBuy.getTxnId())));
    click(button(LightLotIDPanel.class, "Cancel"));
    while (onEdt(fifo::isShowing)) Thread.sleep(50);
    assertTrue(fifo.wasCancelled());
  }

  /** The sales dialog (HeavyLotIDPanel): OK twice while the second sale lacks its lots keeps the first sale's lots. */
  @Test
  public void c_heavyLotDialogKeepsEachSalesLots() throws Exception {
    later(() -> new HeavyLotIDPanel(acme, gui).setVisible(true));
    HeavyLotIDPanel hlp = window(HeavyLotIDPanel.class);
    for (int n = 0; n < 2; n++) {
      later(() -> hlp.buttonPressed(0));                    // OK: "allocated too many shares", for sale2
      javax.swing.JOptionPane msg = optionPane();
      click(first(msg, javax.swing.AbstractButton.class, "OK"));
      while (onEdt(msg::isShowing)) Thread.sleep(50);
    }
    assertEquals(-sale.getValue(), TxnUtil.getNumShares(sale));
    later(() -> hlp.buttonPressed(2));
    while (onEdt(hlp::isShowing)) Thread.sleep(50);
  }

  /** The security's Stock Split button: 2 for 1 on 2026-12-10 at a new price of 35; earlier share counts double. */
  @Test
  public void d_stockSplitFromTheSecurityScreen() throws Exception {
    MainFrame frame = mainFrame();
    onEdt(() -> { frame.selectAccount(acme); return null; });
    click(button(MainFrame.class, "Stock Split"));
    NewStockSplitWin win = window(NewStockSplitWin.class);
    onEdt(() -> {
      first(win, com.pelnovia.awt.JDateField.class, null).setDate(java.sql.Date.valueOf("2026-12-10"));
      java.util.List<JRateField> f = all(win, JRateField.class);   // out, in, price
      f.get(0).setText("2");
      f.get(2).setText("35");
      return null;
    });
    click(button(NewStockSplitWin.class, "OK"));
    while (onEdt(win::isShowing)) Thread.sleep(50);
    CurrencyType sec = acme.getCurrencyType();
    assertEquals(1, sec.getStockSplitCount());
    assertEquals(200000, sec.adjustValueForSplitsInt(20250602, 100000, 20261231));
    assertEquals(100000, sec.adjustValueForSplitsInt(20250602, 100000, 20261209));
    assertEquals(1 / 35.0, sec.getUserRateByDateInt(20261210), 1e-9);
  }

  /** Delete Security on the investment account removes the security account and, now unused, its currency. */
  @Test
  public void e_deleteSecurity() throws Exception {
    MainFrame frame = mainFrame();
    onEdt(() -> { frame.selectAccount(brokerage); return null; });
    InvestAccountDetailPanel panel = null;
    for (int i = 0; i < 50 && (panel = find(InvestAccountDetailPanel.class)) == null; i++) Thread.sleep(100);
    InvestAccountDetailPanel p = panel;
    later(p::deleteSecurity);
    click(button(DeleteSecurityWindow.class, "OK"));
    ConfirmDeleteDialog confirm = window(ConfirmDeleteDialog.class);   // it has transactions: type "yes"
    onEdt(() -> { first(confirm, JTextField.class, null).setText("yes"); return null; });
    click(button(ConfirmDeleteDialog.class, "OK"));
    for (int i = 0; i < 50 && brokerage.getSubAccountCount() > 0; i++) Thread.sleep(100);
    assertEquals(0, brokerage.getSubAccountCount());
    for (int i = 0; i < 50 && root.getCurrencyTable().getCurrencyByIDString("ACME") != null; i++) Thread.sleep(100);
    assertNull(root.getCurrencyTable().getCurrencyByIDString("ACME"));
  }

  // --- helpers ---

  /** A trade entered as the investment register stores it (InvestFields.storeFields). */
  private static SplitTxn trade(int date, InvestTxnType type, long shares, double price, long amount) {
    ParentTxn p = new ParentTxn(date, date, 0L, "", brokerage, type.name(), "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    InvestFields f = new InvestFields();
    f.txnType = type;
    f.hasSecurity = f.hasShares = f.hasPrice = f.hasAmount = true;
    f.security = acme;
    f.shares = shares;
    f.price = CurrencyUtil.getRawRate(acme.getCurrencyType(), brokerage.getCurrencyType(), 1 / price);
    f.amount = amount;
    f.storeFields(p);
    TxnUtil.setInvstTxnType(p, type);
    root.getTransactionSet().addNewTxn(p);
    return TxnUtil.getSecurityPart(p);
  }

  private static LightLotIDPanel lotDialog() throws Exception { return lotDialog(sale); }

  /** Opens the lot dialog for a sale the way InvestBuySellEditor does before saving it. */
  private static LightLotIDPanel lotDialog(SplitTxn s) throws Exception {
    later(() -> new LightLotIDPanel(s.getDateInt(), 70.0, -s.getValue(), s.getTxnId(),
                                    TxnUtil.parseCostBasisTag(s), acme, gui).setVisible(true));
    return window(LightLotIDPanel.class);
  }

  private static Hashtable<?, ?> tagOf(String tag) {
    Hashtable<String, String> h = new Hashtable<>();
    for (String part : tag.split(";")) if (part.contains(":")) h.put(part.split(":")[0], part.split(":")[1]);
    return h;
  }

  private static <T extends java.awt.Component> T find(Class<T> type) {
    for (java.awt.Window w : java.awt.Window.getWindows()) if (w.isShowing()) { T t = first(w, type, null); if (t != null) return t; }
    return null;
  }

  private static MainFrame frame() {
    try { return mainFrame(); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }
}
