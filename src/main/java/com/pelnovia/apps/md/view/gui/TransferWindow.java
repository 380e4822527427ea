/*
 * Asks the user for a target account and a date for a transfer out of a loan account, then turns
 * the answer into a transaction. The constructor fills an account selector, limited to eligible
 * account types other than the loan itself, and a date field that defaults to the loan's creation
 * date. buttonPressed records whether OK or cancel closed the dialog. A caller that sees
 * wasCanceled return false can then call getTransferTxn, which builds the transaction from the
 * current selections and the amount passed in.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class TransferWindow extends SecondaryDialog
  implements OKButtonListener {
  
  private Account account;
  private PelnoviaGUI mdGUI;
  private LoanAccount toAccount;
  private AccountSelector accountChoice;
  private JDateField dateField;
  /**
   * Amount in the loan account's currency; getTransferTxn converts it for the chosen account.
   */
  private long amount;
  /**
   * Starts true, so the dialog counts as canceled until OK is accepted with an account selected.
   */
  private boolean wasCanceled = true;

  public TransferWindow(PelnoviaGUI mdGUI, Frame parent, LoanAccount loanAccount, long amount) {
    super(mdGUI, parent, mdGUI.getStr("tfr_from_loan"), true);
    this.account = loanAccount;
    this.mdGUI = mdGUI;
    this.amount = amount;

    JPanel p = new JPanel(new GridBagLayout());

    // get the date to show to the user
    long cd = this.account.getCreationDate();
    // A creation date of zero means none is stored, so today's date with the time stripped is
    // shown instead.
    if (cd == 0) {
      // if there is no account creation date. Use the current date
      cd = Util.stripTimeFromDate(System.currentTimeMillis());
    }
    dateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    dateField.setDate(new Date(cd));
    
    // create the account selector
    final RootAccount root = this.account.getRootAccount();
    accountChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
      public String format(Account acct) {
        // The root is listed by its own name, and every other account by its full name.
        if (acct instanceof RootAccount) {
          return acct.getAccountName();
        }
        return acct.getFullAccountName();
      }
      public boolean matches(Account acct) {
        if(acct == null) {
          return false;
        }

        // The loan being transferred from is left out so it cannot be its own target.
        if(acct == TransferWindow.this.account) {
          // Don't show ourselves
          return false;
        }
        
        // only these account types are valid transfer targets
        switch(acct.getAccountType()) {
          case Account.ACCOUNT_TYPE_BANK:
          case Account.ACCOUNT_TYPE_CREDIT_CARD:
          case Account.ACCOUNT_TYPE_INVESTMENT:
          case Account.ACCOUNT_TYPE_ASSET:
          case Account.ACCOUNT_TYPE_LIABILITY:
          case Account.ACCOUNT_TYPE_LOAN:
          case Account.ACCOUNT_TYPE_EXPENSE:
            return true;          
          default:
            return false;
        }        
        
      }
    }, null);
    // The user must pick from the list rather than type, and the first matching account is
    // preselected.
    accountChoice.setTypeable(false);
    accountChoice.selectFirstAccount();

    //-----------------------------------------------------------------------
    p.add(new JLabel(mdGUI.getStr("account")+": "),
        GridC.getc(0, 0).label());
    p.add(accountChoice, GridC.getc(1, 0).field());
    
    p.add(new JLabel(mdGUI.getStr("table_column_date")+": "),
        GridC.getc(0, 1).label());
    p.add(dateField, GridC.getc(1, 1).field());

    p.add(Box.createVerticalStrut(12), GridC.getc(1,2).wxy(1,1));

    //-----------------------------------------------------------------------
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
          GridC.getc(0, 3).colspan(2).fillx());

    //-----------------------------------------------------------------------
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    this.getContentPane().add(p);
    AwtUtil.setupWindow(this, 4);
  }
  
  public boolean wasCanceled() {
    return this.wasCanceled;
  }
  
  public AbstractTxn getTransferTxn() {
     Account xfrAccount = accountChoice.getSelectedAccount();
      // With no account selected this beeps and returns null, so callers must check the result.
      if (xfrAccount == null) {
          mdGUI.beep();
          return null;
      }
      RootAccount root = this.account.getRootAccount();
      long date = Util.stripTimeFromDate(dateField.getDate()).getTime();
      root.getCurrencyTable();
      // otherAmount is the same value in the target account's currency; for example, 1000 under a
      // conversion that halves values gives 500.
      long otherAmount = CurrencyTable.convertValue(amount, this.account.getCurrencyType(), xfrAccount.getCurrencyType());
      
      // The third argument is the loan-to-target ratio; with amount 1000 and otherAmount 500 it is
      // 2.0.
      double rate = Util.getAdjustedRate(otherAmount, amount, amount/(double)otherAmount);
      
      // The parent transaction belongs to the chosen account, and the picked day, with its time
      // stripped, is passed for both date arguments.
      ParentTxn txn = new ParentTxn(
          date,
          date,
          System.currentTimeMillis(),
          "",
          xfrAccount, 
          mdGUI.getStr("tfr_from_loan"), 
          "",
          -1L, 
          AbstractTxn.STATUS_UNRECONCILED);
      // The split carries the converted amount and refers to the loan account, which links the two
      // sides of the transfer.
      SplitTxn split = new SplitTxn(
          txn, 
          otherAmount, 
          rate,
          this.account, 
          mdGUI.getStr("tfr_from_loan"), 
          -1L, 
          AbstractTxn.STATUS_UNRECONCILED);
      // The split is added to the parent, and then the split, not the parent, is returned.
      txn.addSplit(split);
      return split;
  }

  /** A button was pressed during the idle state.  The button
      code is returned: 0 for OK, 2 for cancel. */
  public void buttonPressed(int answerCode) {
    // Any answer code other than OK or cancel is ignored.
    if (answerCode == OKButtonPanel.ANSWER_OK) {
      Account xfrAccount = accountChoice.getSelectedAccount();
      // OK without a selection beeps and leaves the dialog open, with wasCanceled unchanged.
      if (xfrAccount == null) {
        this.mdGUI.beep();
        return;
      }
      this.wasCanceled = false;
      goAway();
    }
    else if (answerCode == OKButtonPanel.ANSWER_CANCEL) {
      this.wasCanceled = true;
      goAway();
    }
  }
}
