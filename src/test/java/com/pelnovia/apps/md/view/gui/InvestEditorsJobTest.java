/*
 * Builds one brokerage with an Acme security account once, on the event thread, and then works in
 * investment registers of the running program. Most tests select an account, wait for its
 * TxnRegister, start a new transaction, fill the editor's cells by row and column, and then record
 * or cancel. The brokerage and its cash are shared, and no test order is set, so balances are read
 * before and after each action rather than assumed.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;
import com.pelnovia.apps.md.view.gui.txnreg.RegInvestTxnEditor;
import com.pelnovia.apps.md.view.gui.txnreg.TxnAcctField;
import com.pelnovia.apps.md.view.gui.txnreg.TxnAmtField;
import com.pelnovia.apps.md.view.gui.txnreg.TxnPopupField;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRateField;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;

/**
 * An investment account's register: a dividend with the category it offers (the account's default
 * category, "Auto" in a new file) is stored (InvestFields.storeFields, as RegInvestTxnEditor.saveTxn
 * does) and shown again (setFieldStatus) with its amount and no price; a buy typed into the
 * register's editor with a fee takes the shares' value and the fee from the account's cash, once;
 * in an account without securities an action typed into the action field stays the transfer the
 * editor turns it back to, and the field shows it.
 */
public class InvestEditorsJobTest {
  private static RootAccount root;
  private static Account brokerage;
  private static SecurityAccount acme;

  @BeforeClass
  public static void startProgram() throws Exception {
    root = start().getGUI().getCurrentAccount();
    onEdt(() -> {
      // The security has 4 decimal places, so 10 shares are stored as 100000.
      CurrencyType sec = new CurrencyType(-1, "ACME", "Acme Corp", 1 / 50.0, 4, "", "", "ACME", 20260101,
                                          CurrencyType.CURRTYPE_SECURITY, root.getCurrencyTable());
      root.getCurrencyTable().addCurrencyType(sec);
      brokerage = Account.makeAccount(Account.ACCOUNT_TYPE_INVESTMENT, "Brokerage", root.getCurrencyType(), root);
      root.addSubAccount(brokerage);
      // The security account sits under the brokerage, so its share balance and the brokerage's
      // cash balance are kept apart.
      acme = new SecurityAccount("Acme Corp", -1, sec, null, null, brokerage);
      brokerage.addSubAccount(acme);
      return null;
    });
  }

  @Test
  public void dividendWithTheOfferedCategoryShowsItsAmount() throws Exception {
    ParentTxn[] div = new ParentTxn[1];
    Account[] cat = new Account[1];
    // A FutureTask keeps any exception thrown on the event thread, and get() below rethrows it as
    // an ExecutionException, so a failing setup fails the test.
    java.util.concurrent.FutureTask<Void> setUp = new java.util.concurrent.FutureTask<>(() -> {
      cat[0] = AccountUtil.getDefaultCategoryForAcct(brokerage);   // what the category field offers

      ParentTxn p = new ParentTxn(20261215, 20261215, 0L, "", brokerage, "Acme dividend", "", -1L,
                                  AbstractTxn.STATUS_UNRECONCILED);
      TxnUtil.setInvstTxnType(p, InvestTxnType.DIVIDEND);
      InvestFields f = new InvestFields();                         // as saveTxn fills it
      // The fields are first set up for a dividend on p, then given their values, in the same
      // order the editor's save uses.
      f.setFieldStatus(InvestTxnType.DIVIDEND, p);
      f.security = acme;
      f.amount = 1500;
      f.category = cat[0];
      f.storeFields(p);
      root.getTransactionSet().addNewTxn(p);
      div[0] = p;
      return null;
    });
    SwingUtilities.invokeAndWait(setUp);
    setUp.get();

    InvestFields shown = new InvestFields();
    // A new InvestFields is filled only from the stored transaction, so the asserts test what
    // storeFields wrote.
    SwingUtilities.invokeAndWait(() -> shown.setFieldStatus(div[0]));
    assertEquals(1500, div[0].getValue());                        // 15.00 into the account's cash
    assertEquals("the register shows the dividend's amount", 1500, shown.amount);
    assertSame(cat[0], shown.category);
    assertEquals("a dividend has no price", 0.0, shown.price, 0.0);
  }

  @Test
  public void buyWithAFeeTypedInTheRegisterTakesValueAndFeeOnce() throws Exception {
    TxnRegister register = brokerageRegister();
    long cashBefore = onEdt(brokerage::getBalance);
    long sharesBefore = onEdt(acme::getBalance);
    // The button is found by its label text in the main frame.
    click(button(MainFrame.class, "New Transaction"));
    // Waits up to 5 s for the register to enter editing.
    for (int i = 0; i < 50 && !onEdt(register::isEditingTxn); i++) Thread.sleep(100);
    long amountShown = typeBuy(register, InvestTxnType.BUY, "Buy Acme", null);
    assertEquals("the amount is the shares' value", 25000, amountShown);
    assertEquals("the action cell names the type", "Buy", onEdt(() -> ((TxnPopupField) ((RegInvestTxnEditor) register.getTxnEditor()).getEditorField(0, 1)).getSelectedItem()));
    record(register);
    // 10 shares at 25.00 are 250.00 (25000 in cents), plus the 5.00 fee (500), so cash falls by
    // 25500.
    assertEquals("cash pays 250.00 and the 5.00 fee", cashBefore - 25500, (long) onEdt(brokerage::getBalance));
    assertEquals(100000, onEdt(acme::getBalance) - sharesBefore);  // 10 shares, 4 decimals
  }

  @Test
  public void buyFromAnotherAccountEditedInTheRegisterKeepsItsParts() throws Exception {
    TxnRegister register = brokerageRegister();
    Account checking = find(root, "Checking");
    click(button(MainFrame.class, "New Transaction"));
    for (int i = 0; i < 50 && !onEdt(register::isEditingTxn); i++) Thread.sleep(100);
    typeBuy(register, InvestTxnType.BUY_XFER, "Buy from Checking", checking);
    record(register);
    long checkingAfter = onEdt(checking::getBalance), cashAfter = onEdt(brokerage::getBalance);
    ParentTxn buy = onEdt(() -> {
      for (java.util.Enumeration<?> e = root.getTransactionSet().getAllTransactions(); e.hasMoreElements();) {
        AbstractTxn t = (AbstractTxn) e.nextElement();
        if (t instanceof ParentTxn && "Buy from Checking".equals(t.getDescription())) return (ParentTxn) t;
      }
      return null;
    });
    int parts = buy.getSplitCount();
    // An absolute balance: Checking pays 25500 and nothing else in these tests moves its money.
    assertEquals("Checking pays 250.00 and the fee", -25500, checkingAfter);

    // opened again from the register, only its description changed
    onEdt(() -> register.beginEditing(buy));
    onEdt(() -> { register.getTxnEditor().setPayee("Buy from Checking (edited)"); return null; });
    record(register);
    assertEquals("Buy from Checking (edited)", buy.getDescription());
    assertEquals(parts, buy.getSplitCount());
    assertEquals(checkingAfter, (long) onEdt(checking::getBalance));
    assertEquals(cashAfter, (long) onEdt(brokerage::getBalance));
  }

  @Test
  public void actionTypedInAnAccountWithoutSecuritiesShowsTheTransferItStays() throws Exception {
    Account cash = onEdt(() -> {
      Account a = Account.makeAccount(Account.ACCOUNT_TYPE_INVESTMENT, "Cash Only", root.getCurrencyType(), root);
      // Marks the question about adding a security as already asked, so the register does not ask
      // it.
      a.setParameter("gen.asked_to_add_security", true);            // the user said No to adding one
      root.addSubAccount(a);
      return a;
    });
    TxnRegister register = register(cash);
    click(button(MainFrame.class, "New Transaction"));
    for (int i = 0; i < 50 && !onEdt(register::isEditingTxn); i++) Thread.sleep(100);
    TxnPopupField action = onEdt(() -> (TxnPopupField) ((RegInvestTxnEditor) register.getTxnEditor()).getEditorField(0, 1));
    JTextField typed = onEdt(() -> first(action.getComponent(), JTextField.class, null));
    // Replaces the field's text with B, as a single key typed by a user would.
    onEdt(() -> { typed.selectAll(); typed.replaceSelection("B"); return null; });   // the key B, as typed
    // Three empty event-thread calls let work queued by the typing run before the field is read.
    for (int i = 0; i < 3; i++) onEdt(() -> null);                                  // its later updates
    int xfr = onEdt(() -> ((RegInvestTxnEditor) register.getTxnEditor()).getTxnTypeIndex(InvestTxnType.BANK));
    int taken = onEdt(action::getSelectedIndex);
    String takenLabel = onEdt(() -> String.valueOf(action.getSelectedItem())), shown = onEdt(typed::getText);
    // Cancel discards the new transaction, so this account gains no entry.
    click(button(MainFrame.class, "Cancel"));
    for (int i = 0; i < 50 && onEdt(register::isEditingTxn); i++) Thread.sleep(100);
    assertEquals("without securities the action stays a transfer", xfr, taken);
    assertEquals("the field shows the action taken", takenLabel, shown);
  }

  private static TxnRegister brokerageRegister() throws Exception { return register(brokerage); }

  /**
   * Selects the account in the main frame and polls up to 100 times at 100 ms for a TxnRegister;
   * fails if none appears.
   */
  private static TxnRegister register(Account acct) throws Exception {
    MainFrame frame = mainFrame();
    onEdt(() -> { frame.selectAccount(acct); return null; });
    TxnRegister reg = null;
    for (int i = 0; i < 100 && (reg = onEdt(() -> first(frame, TxnRegister.class, null))) == null; i++) Thread.sleep(100);
    assertNotNull("the " + acct.getAccountName() + " register is shown", reg);
    return reg;
  }

  /** Types 10 shares of Acme at 25.00 with a 5.00 fee to Bank Charges, as a user fills the cells; returns the amount shown. */
  private static long typeBuy(TxnRegister register, InvestTxnType type, String payee, Account from) throws Exception {
    return onEdt(() -> {
      RegInvestTxnEditor ed = (RegInvestTxnEditor) register.getTxnEditor();
      ((TxnPopupField) ed.getEditorField(0, 1)).setSelectedIndex(ed.getTxnTypeIndex(type));
      ed.setPayee(payee);
      ((TxnAcctField) ed.getEditorField(0, 4)).setSelectedAccount(acme);
      if (from != null) ((TxnAcctField) ed.getEditorField(0, 5)).setSelectedAccount(from);
      ((TxnAmtField) ed.getEditorField(0, 6)).getAmountField().setText("10");
      ((TxnRateField) ed.getEditorField(1, 6)).getRateField().setText("25");
      ((TxnAcctField) ed.getEditorField(1, 5)).setSelectedAccount(find(root, "Bank Charges"));
      ((TxnAmtField) ed.getEditorField(1, 7)).getAmountField().setText("5");
      return ((TxnAmtField) ed.getEditorField(0, 7)).getAmount();
    });
  }

  /**
   * Presses Record and waits up to 5 s for editing to end, so balances read after it include the
   * new transaction.
   */
  private static void record(TxnRegister register) throws Exception {
    click(button(MainFrame.class, "Record"));
    for (int i = 0; i < 50 && onEdt(register::isEditingTxn); i++) Thread.sleep(100);
  }
}
