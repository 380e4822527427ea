/*
 * Adds three Checking transactions, runs Account > Reconcile with a statement end balance of 7500,
 * and marks the payment and the deposit. It then clicks Done and checks statuses and balances in
 * memory and after a save and read-back. The transactions move Checking by −2500, +10000 and −500.
 * Marking the first two gives 7500, while the full balance is 7000.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.util.List;

import org.junit.Test;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.JCurrencyField;

/**
 * Account > Reconcile on the Checking register: PreReconcilerWindow (statement end balance), then
 * ReconcilerWindow, where a click marks a transaction reconciling and Done clears them.
 */
public class ReconcileJobsTest {

  @Test
  public void markedTransactionsBecomeClearedAndOnlyThoseCountInTheClearedBalance() throws Exception {
    PelnoviaGUI gui = start().getGUI();
    RootAccount root = gui.getCurrentAccount();
    Account checking = find(root, "Checking");
    ParentTxn grocer = onEdt(() -> add(root, checking, find(root, "Groceries"), "Grocer", -2500));
    ParentTxn salary = onEdt(() -> add(root, checking, find(root, "Salary"), "Salary", 10000));
    ParentTxn late = onEdt(() -> add(root, checking, find(root, "Groceries"), "Late", -500));
    MainFrame frame = mainFrame();
    onEdt(() -> frame.selectAccount(checking));
    // Gives the selection time to take effect before the reconcile action runs.
    Thread.sleep(500);

    MDAction reconcile = frame.mainMenu.reconcileAction;
    // The action runs later on the event thread, so this thread is free to wait for the window it
    // opens.
    later(() -> reconcile.actionPerformed(new ActionEvent(reconcile, ActionEvent.ACTION_PERFORMED, "reconcile")));
    PreReconcilerWindow pre = window(PreReconcilerWindow.class);
    onEdt(() -> {
      // Every editable currency field gets 7500, so this relies on the end balance being the only
      // editable one.
      for (JCurrencyField f : all(pre, JCurrencyField.class)) if (f.isEditable()) f.setValue(7500);
      return null;
    });
    click(button(PreReconcilerWindow.class, "OK"));

    ReconcilerWindow rec = window(ReconcilerWindow.class);
    List<TxnRegister> regs = onEdt(() -> all(rec, TxnRegister.class));
    // One register lists payments and one lists deposits; the clicks below depend on that order.
    assertEquals(2, regs.size());
    onEdt(() -> {
      regs.get(0).mouseClickedOnTxn(grocer);   // the payments register
      regs.get(1).mouseClickedOnTxn(salary);   // the deposits register
      return null;
    });
    assertEquals(AbstractTxn.STATUS_RECONCILING, grocer.getStatus());
    assertEquals(AbstractTxn.STATUS_RECONCILING, salary.getStatus());
    // Marked transactions count in the reconciling balance (−2500 + 10000 = 7500) but not yet in
    // the cleared balance.
    assertEquals(7500, checking.getReconcilingBalance());
    assertEquals(0, checking.getClearedBalance());

    click(button(ReconcilerWindow.class, "Done"));
    while (onEdt(rec::isShowing)) Thread.sleep(100);
    assertEquals(AbstractTxn.STATUS_CLEARED, grocer.getStatus());
    assertEquals(AbstractTxn.STATUS_CLEARED, salary.getStatus());
    // Late was never clicked, so it stays unreconciled; its −500 is why the balance (7000) is
    // below the cleared balance (7500).
    assertEquals(AbstractTxn.STATUS_UNRECONCILED, late.getStatus());
    assertEquals(7500, checking.getClearedBalance());
    assertEquals(7000, checking.getBalance());

    // Checks that the cleared statuses survive a save and a fresh read of the data file.
    Account saved = find(saveAndReadBack(), "Checking");
    assertEquals(7500, saved.getClearedBalance());
    assertEquals(7000, saved.getBalance());
  }
}
