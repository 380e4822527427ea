package com.pelnovia.apps.md.view.gui.txnreg;

import static com.pelnovia.apps.md.view.gui.R4Program.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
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
  private static PelnoviaGUI gui;
  private static RootAccount root;
  private static Account checking, savings, groceries;
  private static TxnRegister reg;

  @BeforeClass
  public static void startProgram() throws Exception {
    gui = start();
    root = gui.getCurrentAccount();
    checking = find(root, "Checking");
    groceries = find(root, "Groceries");
    savings = onEdt(() -> {
      BankAccount a = new BankAccount("Savings", -1, root.getCurrencyType(), null, null, root, 0L);
      a.setParentAccount(root);
      return a;
    });
    MainFrame frame = mainFrame();
    onEdt(() -> frame.selectAccount(checking));
    for (int i = 0; i < 100 && (reg = onEdt(() -> first(frame, TxnRegister.class, null))) == null; i++) {
      Thread.sleep(100);
    }
    assertNotNull("the Checking register is shown", reg);
  }

  /** Opens a new transaction in the register and fills payee, category/account and payment. */
  private static void enter(String payee, Account category, long payment) throws Exception {
    click(button(MainFrame.class, "New Transaction"));
    for (int i = 0; i < 50 && !onEdt(reg::isEditingTxn); i++) Thread.sleep(100);
    onEdt(() -> {
      RegTxnEditor ed = reg.getTxnEditor();
      ed.setPayee(payee);
      ((TxnAcctField) ed.getEditorField(0, 3)).setSelectedAccount(category);
      ((TxnAmtField) ed.getEditorField(0, 5)).setAmount(checking.getCurrencyType(), payment);
      return null;
    });
  }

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
    for (int i = 0; i < 50 && onEdt(reg::isEditingTxn); i++) Thread.sleep(100);
    Thread.sleep(200);
  }

  @Test
  public void a_recordedPaymentLeavesTheAccountAndReachesTheCategoryAndTheFile() throws Exception {
    enter("Grocer", groceries, 2500);
    record();
    List<ParentTxn> found = txns(root, "Grocer");
    assertEquals(1, found.size());
    assertEquals(-2500, checking.getBalance());
    assertEquals(2500, groceries.getBalance());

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
    assertSame(t, other.getOtherTxn(0));
    assertEquals(10000, other.getValue());
    assertEquals(10000, find(saveAndReadBack(), "Savings").getBalance());
  }

  @Test
  public void c_cancelDropsTheNewTransaction() throws Exception {
    enter("Never", groceries, 700);
    click(button(MainFrame.class, "Cancel"));
    for (int i = 0; i < 50 && onEdt(reg::isEditingTxn); i++) Thread.sleep(100);
    Thread.sleep(200);
    assertTrue(txns(root, "Never").isEmpty());
    assertEquals(2500, groceries.getBalance());
  }

  @Test
  public void d_unregisteredLimitRefusesTheHundredAndFirstNewTransaction() throws Exception {
    assertEquals(2, root.getIntParameter("newtxncount", 0));
    root.setParameter("newtxncount", 100);
    enter("Over the limit", groceries, 100);
    click(button(MainFrame.class, "Record"));
    click(button(JDialog.class, "OK"));   // the limit message
    Thread.sleep(300);
    assertTrue(txns(root, "Over the limit").isEmpty());
    assertEquals(100, root.getIntParameter("newtxncount", 0));
  }
}
