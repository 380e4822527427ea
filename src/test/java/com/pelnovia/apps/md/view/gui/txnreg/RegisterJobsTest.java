/*
 * Exercises the register in the main window through its buttons and editor fields, with one
 * program started for the whole class. The tests run in name order and build on each other's data.
 * The Grocer payment from the first test is expected by c1, then edited and deleted by c2. The
 * Market split transaction from the first d case is reopened by the second, which also reuses the
 * Euro Savings account made in b2. enter, record and txns form the common path: open the editor,
 * fill its fields, press Record, then read transactions back from the model and, through
 * saveAndReadBack, from a saved copy.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.awt.event.ActionEvent;
import javax.swing.Action;
import javax.swing.JDialog;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

/**
 * The account register in the main window, from the program's start: a new transaction typed into
 * the editor and recorded (payment to a category, transfer to another account), cancel, and the
 * unregistered limit on new transactions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterJobsTest {
  /**
   * Shared by every test and set once in startProgram; later tests rely on the state earlier ones
   * leave behind.
   */
  private static PelnoviaGUI gui;
  private static RootAccount root;
  private static Account checking, savings, groceries;
  private static TxnRegister reg;

  @BeforeClass
  public static void startProgram() throws Exception {
    gui = start().getGUI();
    root = gui.getCurrentAccount();
    checking = find(root, "Checking");
    groceries = find(root, "Groceries");
    savings = onEdt(() -> {
      // Savings is created in code so the transfer tests have a second bank account. Attaching it
      // to root is what lets the saved copy find it later.
      BankAccount a = new BankAccount("Savings", -1, root.getCurrencyType(), null, null, root, 0L);
      a.setParentAccount(root);
      return a;
    });
    MainFrame frame = mainFrame();
    onEdt(() -> frame.selectAccount(checking));
    // Waits up to 100 times 100 ms for the Checking register to appear. The assignment inside the
    // condition leaves reg set when the loop stops.
    for (int i = 0; i < 100 && (reg = onEdt(() -> first(frame, TxnRegister.class, null))) == null; i++) {
      Thread.sleep(100);
    }
    assertNotNull("the Checking register is shown", reg);
  }

  /** Opens a new transaction in the register and fills payee, category/account and payment. */
  private static void enter(String payee, Account category, long payment) throws Exception {
    // Polls up to 5 seconds until the register reports an open editor; reading fields before that
    // would find no editor.
    click(button(MainFrame.class, "New Transaction"));
    for (int i = 0; i < 50 && !onEdt(reg::isEditingTxn); i++) Thread.sleep(100);
    onEdt(() -> {
      // As the casts show, editor row 0 holds the category or account in column 3 and the payment
      // amount in column 5.
      RegTxnEditor ed = reg.getTxnEditor();
      ed.setPayee(payee);
      ((TxnAcctField) ed.getEditorField(0, 3)).setSelectedAccount(category);
      ((TxnAmtField) ed.getEditorField(0, 5)).setAmount(checking.getCurrencyType(), payment);
      return null;
    });
  }

  /**
   * Collects every parent transaction whose description equals payee. Splits are skipped, so a
   * payment with one split counts once, and the list is empty when nothing matches.
   */
  private static List<ParentTxn> txns(RootAccount r, String payee) {
    List<ParentTxn> out = new ArrayList<>();
    for (Enumeration<?> e = r.getTransactionSet().getAllTransactions(); e.hasMoreElements();) {
      AbstractTxn t = (AbstractTxn) e.nextElement();
      if (t instanceof ParentTxn && payee.equals(t.getDescription())) out.add((ParentTxn) t);
    }
    return out;
  }

  private static void record() throws Exception {
    click(button(MainFrame.class, "Record"));
    // Waits up to 5 seconds for the editor to close, then pauses 200 ms more before callers read
    // the model.
    for (int i = 0; i < 50 && onEdt(reg::isEditingTxn); i++) Thread.sleep(100);
    Thread.sleep(200);
  }

  @Test
  public void a_recordedPaymentLeavesTheAccountAndReachesTheCategoryAndTheFile() throws Exception {
    // A payment of 2500 entered in Checking moves money out: Checking falls to -2500 and Groceries
    // rises to 2500.
    enter("Grocer", groceries, 2500);
    record();
    List<ParentTxn> found = txns(root, "Grocer");
    assertEquals(1, found.size());
    assertEquals(-2500, checking.getBalance());
    assertEquals(2500, groceries.getBalance());

    // The saved copy is read back separately, so these checks show the payment, its account and
    // its split reached the file.
    RootAccount saved = saveAndReadBack();
    ParentTxn t = txns(saved, "Grocer").get(0);
    assertEquals("Checking", t.getAccount().getAccountName());
    assertEquals(-2500, t.getValue());
    assertEquals("Groceries", t.getSplit(0).getAccount().getAccountName());
  }

  @Test
  public void b_transferShowsOnBothSides() throws Exception {
    enter("To savings", savings, 10000);
    record();
    assertEquals(10000, savings.getBalance());
    ParentTxn t = txns(root, "To savings").get(0);
    SplitTxn other = t.getSplit(0);
    assertSame(savings, other.getAccount());
    // The split points back at its parent through getOtherTxn(0), which is how the transfer
    // appears on the Savings side.
    assertSame(t, other.getOtherTxn(0));
    assertEquals(10000, other.getValue());
    assertEquals(10000, find(saveAndReadBack(), "Savings").getBalance());
  }

  @Test
  public void b2_crossCurrencyTransferConvertsAtTheCurrencyTablesRate() throws Exception {
    Account euros = onEdt(() -> {
      BankAccount a = new BankAccount("Euro Savings", -1,
          root.getCurrencyTable().getCurrencyByIDString("EUR"), null, null, root, 0L);
      a.setParentAccount(root);
      return a;
    });
    enter("To euros", euros, 10000);
    record();
    ParentTxn t = txns(root, "To euros").get(0);
    // The USD side keeps -10000, while the split in euros carries the converted 9200, and that is
    // what the euro account's balance shows.
    assertEquals(-10000, t.getValue());
    long eur = t.getSplit(0).getValue();
    assertEquals("100 USD at the file's 0.92 EUR per USD", 9200, eur);
    assertEquals(9200, euros.getBalance());
    assertEquals(9200, find(saveAndReadBack(), "Euro Savings").getBalance());
  }

  @Test
  public void c1_cancelDropsTheNewTransaction() throws Exception {
    enter("Never", groceries, 700);
    // Cancel discards the editor's contents. No Never transaction appears, and Groceries still
    // holds only the 2500 from the first test.
    click(button(MainFrame.class, "Cancel"));
    for (int i = 0; i < 50 && onEdt(reg::isEditingTxn); i++) Thread.sleep(100);
    Thread.sleep(200);
    assertTrue(txns(root, "Never").isEmpty());
    assertEquals(2500, groceries.getBalance());
  }


  @Test
  public void c2_editedTransactionIsRecordedThenDeleteRemovesBothSides() throws Exception {
    ParentTxn t = txns(root, "Grocer").get(0);
    // beginEditing opens the existing Grocer transaction, so recording replaces its amount.
    // Groceries goes from 2500 to 3000 and no second Grocer appears.
    onEdt(() -> reg.beginEditing(t));
    for (int i = 0; i < 50 && !onEdt(reg::isEditingTxn); i++) Thread.sleep(100);
    onEdt(() -> {
      ((TxnAmtField) reg.getTxnEditor().getEditorField(0, 5)).setAmount(checking.getCurrencyType(), 3000);
      return null;
    });
    record();
    assertEquals(1, txns(root, "Grocer").size());
    assertEquals(3000, groceries.getBalance());
    assertEquals(-3000, txns(saveAndReadBack(), "Grocer").get(0).getValue());

    onEdt(() -> reg.beginEditing(t));
    for (int i = 0; i < 50 && !onEdt(reg::isEditingTxn); i++) Thread.sleep(100);
    // Delete acts on the transaction open in the editor. The loop waits up to 5 seconds for it to
    // leave the model, after which Groceries is back at 0.
    click(button(MainFrame.class, "Delete Transaction"));
    for (int i = 0; i < 50 && !txns(root, "Grocer").isEmpty(); i++) Thread.sleep(100);
    assertTrue(txns(root, "Grocer").isEmpty());
    assertEquals(0, groceries.getBalance());
    assertTrue(txns(saveAndReadBack(), "Grocer").isEmpty());
  }

  @Test
  public void d_splitsWindowPaymentColumnsAddUpToTheParentPayment() throws Exception {
    // Entered with a zero payment, so the parent amount comes only from the splits added below.
    enter("Market", groceries, 0);
    // The editor's first extra action opens the splits window. It is run with later so this thread
    // can go on to drive that window.
    Action splits = onEdt(() -> reg.getTxnEditor().getExtraActions()[0]);
    later(() -> splits.actionPerformed(new ActionEvent(splits, ActionEvent.ACTION_PERFORMED, "split_txn")));
    SplitsWindow win = window(SplitsWindow.class);
    TxnRegister splitReg = onEdt(() -> first(win, TxnRegister.class, null));
    for (int i = 0; i < 50 && !onEdt(splitReg::isEditingTxn); i++) Thread.sleep(100);
    // type 10.00 into the editor cell under the "decrease" (Payment) header of the first split
    enterSplitPayment(splitReg, 1000);
    // A second split of 5.00 goes to Savings. 10.00 plus 5.00 gives the parent's -1500, and
    // Savings rises from 10000 to 10500.
    click(button(SplitsWindow.class, "New Split"));
    Thread.sleep(300);
    onEdt(() -> {
      ((TxnAcctField) splitReg.getTxnEditor().getEditorField(0, 1)).setSelectedAccount(savings);
      return null;
    });
    enterSplitPayment(splitReg, 500);
    click(button(SplitsWindow.class, "Done"));
    while (onEdt(win::isShowing)) Thread.sleep(100);
    record();

    ParentTxn t = txns(root, "Market").get(0);
    assertEquals(2, t.getSplitCount());
    assertEquals(-1500, t.getValue());
    // The first split's value is 1000 on its own side and -1000 as seen from the parent.
    assertEquals(-1000, t.getSplit(0).getParentAmount());
    assertEquals(1000, t.getSplit(0).getValue());
    assertEquals(10500, savings.getBalance());
    ParentTxn saved = txns(saveAndReadBack(), "Market").get(0);
    assertEquals(-1500, saved.getValue());
    assertEquals(2, saved.getSplitCount());
  }

  @Test
  public void d_theSplitsWindowKeepsAnEditedForeignAmountOfASplit() throws Exception {
    Account euros = find(root, "Euro Savings");
    long eurBefore = euros.getBalance();
    ParentTxn t = txns(root, "Market").get(0);
    onEdt(() -> reg.beginEditing(t));
    for (int i = 0; i < 50 && !onEdt(reg::isEditingTxn); i++) Thread.sleep(100);
    Action splits = onEdt(() -> reg.getTxnEditor().getExtraActions()[0]);
    later(() -> splits.actionPerformed(new ActionEvent(splits, ActionEvent.ACTION_PERFORMED, "split_txn")));
    SplitsWindow win = window(SplitsWindow.class);
    TxnRegister splitReg = onEdt(() -> first(win, TxnRegister.class, null));
    Thread.sleep(300);
    // the 5.00 Savings split goes to the euro account, then only its euro amount is changed to 4.50
    for (int edit = 0; edit < 2; edit++) {
      final int e = edit;
      onEdt(() -> {
        // Finds the split by its account: Savings on the first pass, and Euro Savings on the
        // second, after the first pass has moved it.
        for (int i = 0; i < splitReg.getTxnModel().getSize(); i++) {
          AbstractTxn s = splitReg.getTxnModel().getTxnAt(i);
          if (s.getAccount() == (e == 0 ? savings : euros)) splitReg.beginEditing(s);
        }
        return null;
      });
      for (int i = 0; i < 50 && !onEdt(splitReg::isEditingTxn); i++) Thread.sleep(100);
      onEdt(() -> {
        RegTxnEditor ed = splitReg.getTxnEditor();
        // On the second pass, editor row 1, column 4 holds the split's amount in euros.
        if (e == 0) {
          ((TxnAcctField) ed.getEditorField(0, 1)).setSelectedAccount(euros);
          // The account change is recorded at once, so the second pass finds the split under Euro
          // Savings.
          splitReg.recordEdits();
        } else {
          ((TxnAmtField) ed.getEditorField(1, 4)).setAmount(euros.getCurrencyType(), 450);
        }
        return null;
      });
    }
    click(button(SplitsWindow.class, "Done"));
    while (onEdt(win::isShowing)) Thread.sleep(100);
    record();

    // The parent total stays -1500 while Euro Savings gains exactly the edited 450, so the edited
    // euro amount was kept.
    assertEquals(-1500, t.getValue());
    assertEquals(eurBefore + 450, euros.getBalance());
    assertEquals(eurBefore + 450, find(saveAndReadBack(), "Euro Savings").getBalance());
  }

  /**
   * Finds the payment column by its label, because its position depends on the register type. It
   * then sets the amount and records the split at once, and fails the test if no column carries
   * the decrease label.
   */
  private static void enterSplitPayment(TxnRegister splitReg, long amount) throws Exception {
    onEdt(() -> {
      TxnRegisterType type = splitReg.getRegisterType();
      for (int c = 0; c < type.getNumColumns(); c++) {
        if (type.getDecreaseColumnLabel().equals(type.getColumnKey(0, c))) {
          TxnAmtField f = (TxnAmtField) splitReg.getTxnEditor().getEditorField(0, c);
          f.setAmount(checking.getCurrencyType(), amount);
          return null;
        }
      }
      fail("no payment column");
      return null;
    });
    onEdt(() -> { splitReg.recordEdits(); return null; });
  }

  @Test
  public void e_unregisteredLimitRefusesTheHundredAndFirstNewTransaction() throws Exception {
    // The four transactions recorded so far give 4: Grocer, To savings, To euros and Market. The
    // cancelled one and the re-recorded edit add nothing.
    assertEquals(4, root.getIntParameter("newtxncount", 0));
    // At a count of 100, the next new transaction is over the limit. Record then shows a message,
    // drops the transaction and leaves the count at 100.
    root.setParameter("newtxncount", 100);
    enter("Over the limit", groceries, 100);
    click(button(MainFrame.class, "Record"));
    click(button(JDialog.class, "OK"));   // the limit message
    Thread.sleep(300);
    assertTrue(txns(root, "Over the limit").isEmpty());
    assertEquals(100, root.getIntParameter("newtxncount", 0));
  }

  @Test
  public void f_depositHeaderDescendingPutsTheLargestDepositFirst() throws Exception {
    onEdt(() -> {
      add(root, checking, find(root, "Salary"), "Bonus", 800000);
      add(root, checking, find(root, "Salary"), "Big bonus", 900000);
      // a click on the Deposit header, showing the descending arrow (RegHeader's mouse handler)
      reg.getRegisterInfo().setSortByColumn(6, false);
      // The model is re-sorted only once sortFieldUpdated is called. Sorting 900000 before 800000
      // puts Big bonus in row 0.
      reg.sortFieldUpdated();
      return null;
    });
    assertEquals("Big bonus", onEdt(() -> reg.getTxnModel().getTxnAt(0).getDescription()));
  }
}
