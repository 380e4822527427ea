/*
 * Modal dialog that asks for a statement's ending balance before an account is reconciled, and
 * shows the account's cleared balance as a read-only beginning balance. The constructor builds the
 * fields and looks for an "as of" date, trying the online ledger balance date, then the OFX last
 * update, then the newest downloaded transaction under the account. It then lays the rows out on a
 * grid. The caller shows the dialog and afterwards reads wasCancelled, getEndBalance, getAsOfDate
 * and getRecursive. The end balance and as-of values are only filled in when OK is pressed.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.LiabilityAccount;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
* A dialog window that asks for the ending balance of the account
* to reconcile.
*/
public class PreReconcilerWindow extends SecondaryDialog
    implements OKButtonListener, ActionListener
{
  /**
   * Per-account boolean parameter key. It is read in the constructor with a default of true and
   * written back on OK, so each account remembers its last as-of choice.
   */
  public static final String ASOF_PREF = "gen.rec_asof_enabled";
  private GridBagLayout gridbag = new GridBagLayout();

  /**
   * Starts true, and only okButtonPressed sets it false, so closing the dialog any other way
   * reports a cancel.
   */
  private boolean canceled = true;
  private long     beginStatementBalance = 0L;
  private Account  account = null;
  private JCheckBox recurseCheckbox = null;
  private JCurrencyField beginBalanceField, endBalanceField;
  private JDateField asOfDateField;
  private JCheckBox asOfDateBox;
  private JTextPanel asOfDescPanel;
  /**
   * This field and the two below stay at their initial values until okButtonPressed copies them
   * from the widgets.
   */
  private long     endBalance = 0L;
  private boolean asOfDateEnabled = false;
  private int asOfDate = 0;

  public PreReconcilerWindow(PelnoviaGUI    mdGUI,
                               Component      parent,
                               Account        accountToReconcile,
                               boolean        allowRecursiveOption)
  {
    super(mdGUI,
          AwtUtil.getFrame(parent),
          mdGUI.getStr("reconcile_win_title")+": "+
          accountToReconcile.getAccountName(),
          true);

    account = accountToReconcile;
    char dec = prefs.getDecimalChar();   // get back a char
    // The grouping character is the opposite of the decimal character: with ',' as decimal, '.'
    // groups digits, and otherwise ',' does.
    char com1 = (dec==',') ? '.' : ',';
    CurrencyTable currencyTable = accountToReconcile.getRootAccount().getCurrencyTable();
    CurrencyType currency = accountToReconcile.getCurrencyType();

    JPanel p = new JPanel(gridbag);
    this.getContentPane().add(p);

    endBalanceField = new JCurrencyField(currency, currencyTable, dec, com1);
    endBalanceField.setValue(0L);
    endBalanceField.setAllowQuickDecimal(true);
    endBalanceField.updatePreferences(prefs);

    beginBalanceField = new JCurrencyField(currency, currencyTable, dec, com1);
    beginBalanceField.setEditable(false);
    // Starts as the non-recursive cleared balance; recursiveSelected may replace it when the
    // subaccount checkbox exists.
    beginBalanceField.setValue(account.getClearedBalance());
    
    boolean asOfPref = account.getBooleanParameter(ASOF_PREF, true);
    
    // Each source in the fallback chain signals "no date" with 0L, so the next source is tried
    // only while lastUpdate is still 0.
    long lastUpdate = account.getOnlineLedgerBalanceDate();    
    asOfDateField = new JDateField(prefs.getShortDateFormatter());
    asOfDateBox = new JCheckBox(mdGUI.getStr("as_of")+": ", asOfPref);
    asOfDescPanel = new JTextPanel(mdGUI.getStr("rec_as_of_desc"));
    
    if(lastUpdate == 0L) {
      lastUpdate = account.getOFXLastTxnUpdate();
    }
    if(lastUpdate == 0L) {
      // no ofx date -- look for the date of the newest downloaded transaction
      int txnDate = 0;
      AbstractTxn lastTxn = null;
      // Scans every transaction in the root's set and keeps only those whose account passes
      // isAncestorOf for this account.
      Enumeration txns = account.getRootAccount().getTransactionSet().getAllTransactions();
      while(txns.hasMoreElements()) {
        AbstractTxn txn = (AbstractTxn) txns.nextElement();
        // only look at the txns in this account
        if (!account.isAncestorOf(txn.getAccount())) continue;
        // The strict > keeps the first transaction seen when several share the newest date, and
        // only downloaded ones count.
        if(txn.getDateInt() > txnDate && TxnUtil.wasTxnDownloaded(txn)) {
          txnDate = txn.getDateInt();
          lastTxn = txn;
        }
      }
      // Converts the int date to milliseconds so lastUpdate has the same unit as the other two
      // sources.
      if(txnDate != 0)
        lastUpdate = Util.convertIntDateToLong(txnDate).getTime();
    }

    // note that there is no "as of" option if no date was found
    
    boolean hasAsOfOption = lastUpdate != 0L;
    // With no date, the checkbox is forced off and disabled, so OK records asOfDateEnabled false
    // and getAsOfDate returns 0 even if the saved parameter was true.
    if(!hasAsOfOption) {
      // deselect the asof date box since there is no date option
      asOfDateBox.setSelected(false);
      asOfDateBox.setEnabled(false);
      asOfDescPanel.setEnabled(false);
    }
    else {
      asOfDateField.setDate(lastUpdate);
      // The end balance is pre-filled with the online ledger balance whenever any date was found,
      // even one that came from a downloaded transaction.
      endBalanceField.setValue(account.getOnlineLedgerBalance());
    }
    // The date field stays enabled only while the checkbox is ticked; the listener below keeps the
    // two in step.
    asOfDateField.setEnabled(asOfDateBox.isSelected());
    
    asOfDateBox.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            asOfDateField.setEnabled(asOfDateBox.isSelected());
          }
        }
    );

    // layout
    JLabel tmpLabel = new JLabel(mdGUI.getStr("reconcile_header")+": "+
                                 accountToReconcile.getAccountName(),
                                 SwingConstants.CENTER);
    // Running grid row index: a label and its field share row y, and the second add's y++ moves on
    // to the next row.
    int y=0;
    try {
      // If setting the font throws, the label keeps its default font.
      tmpLabel.setFont(new Font("SansSerif", Font.BOLD, 18));
    } catch(Exception e) { }
    p.add(
          tmpLabel,
          AwtUtil.getConstraints(0, y++, 1.0f, 0.0f, 5, 1, true, true));

    p.add(
          Box.createVerticalStrut(12),
          AwtUtil.getConstraints(0, y++, 0.0f, 1.0f, 1, 1, false, false));

    // begin balance
    p.add(
          new JLabel(mdGUI.getStr("rec_begin_balance")+": ", SwingConstants.RIGHT),
          AwtUtil.getConstraints(0, y  , 0.0f, 0.0f, 1, 1, true, true ));
    p.add(
          beginBalanceField,
          AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    p.add(
          Box.createVerticalStrut(10),
          AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    // end balance
    p.add(
          new JLabel(mdGUI.getStr("rec_end_balance")+": ", SwingConstants.RIGHT),
          AwtUtil.getConstraints(0, y  , 0.0f, 0.0f, 1, 1, true, true ));
    p.add(
          endBalanceField,
          AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    p.add(
          Box.createVerticalStrut(10),
          AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    // include subaccounts checkbox?
    if (allowRecursiveOption &&
          accountToReconcile.getSubAccountCount() > 0)
    {
      // The initial state comes from a global GUI setting, not from the account.
      boolean recurse = prefs.getBoolSetting("gui.recursive_reconcile", false);
      recurseCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), recurse);
      p.add(recurseCheckbox,
          AwtUtil.getConstraints(0, y++, 1.0f, 0.0f, 2, 1, true, true));

      p.add(
          Box.createVerticalStrut(10),
          AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

      recurseCheckbox.addActionListener(this);
      // Called once so the beginning balance matches the checkbox's initial state before the user
      // touches it.
      recursiveSelected();
    }

    // The date widgets are only added to the layout when a date was found.
    if(hasAsOfOption) {
      // date option
      p.add(asOfDateBox,
          AwtUtil.getConstraints(0, y  , 0.0f, 0.0f, 1, 1, false, true, GridBagConstraints.EAST));
      p.add(asOfDateField,
          AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

      p.add(
          Box.createVerticalStrut(10),
          AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

      p.add(
          asOfDescPanel,
          AwtUtil.getConstraints(0, y++, 1.0f, 0.0f, 2, 1, true, true, GridBagConstraints.EAST));

      p.add(
          Box.createVerticalStrut(12),
          AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, false, false));
    }

    // okay/cancel buttons
    p.add(
          new OKButtonPanel(mdGUI, this),
          AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 2, 1, true, false));

    // set up window
    p.setBorder(new EmptyBorder(15, 15, 15, 15));
    try {
      // pack computes the preferred size, and the window is then sized to that size plus 20 by 40
      // pixels.
      pack();
    } catch(Exception e) { }
    Dimension prefsz = getPreferredSize();
    AwtUtil.setupWindow(this, prefsz.width+20, prefsz.height+40, 4);
  }

  private boolean requestingFocus = false;

  // guards against re-entrant focus requests
  @Override
  public void requestFocus() {
    // super.requestFocus or the field's focus request could call back into this method; the flag
    // makes such a nested call return at once instead of recursing.
    if(requestingFocus) return;
    try {
      requestingFocus = true;
      super.requestFocus();
      endBalanceField.requestFocus();
    }
    finally {
      requestingFocus = false;
    }
  }

  // override the isNowVisible method
  @Override
  public void isNowVisible() {
    super.isNowVisible();
    // Once the dialog is visible, focus is sent to the ending balance field.
    requestFocus();
  }

  public boolean wasCancelled() {
    return canceled;
  }

  public long getEndBalance() {
    return endBalance;
  }

  public int getAsOfDate() {
    // 0 means "no as-of date"; the stored asOfDate is read from the field even when the box was
    // unchecked.
    return (asOfDateEnabled) ? asOfDate : 0;
  }

  /**
   * False when the checkbox was never created, either because the option was disallowed or the
   * account has no subaccounts.
   */
  public boolean getRecursive() {
    if(recurseCheckbox != null) {
      return recurseCheckbox.isSelected();
    } else {
      return false;
    }
  }

  private void recursiveSelected() {
    // Switches the shown beginning balance between the recursive cleared balance and the account's
    // own cleared balance.
    if(recurseCheckbox!=null && recurseCheckbox.isSelected())
      beginBalanceField.setValue(account.getRecursiveClearedBalance());
    else
      beginBalanceField.setValue(account.getClearedBalance());
  }

  /**
  * Updates the beginning balance when the include-subaccounts
  * checkbox is toggled.
  */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();

    if(src==recurseCheckbox) {
      recursiveSelected();
    }
  }

  /**
  * This is called when the OK button is pressed
  */
  private void okButtonPressed() {
    // Values are stored before the confirmation; if it is declined, they stay stored and a later
    // OK press re-reads them.
    endBalance = endBalanceField.getValue();
    asOfDateEnabled = asOfDateBox.isSelected();
    asOfDate = asOfDateField.getDateInt();
    canceled = false;
    // The preference is saved even when the confirmation below is declined.
    account.setPreference(ASOF_PREF, asOfDateEnabled);
    // A positive ending balance, such as 500, on a credit card or liability account asks for
    // confirmation; 0 or a negative value skips the prompt.
    if((endBalance > 0) && (account instanceof CreditCardAccount || account instanceof LiabilityAccount))
    {
      // is the ending balance positive?
      int result = JOptionPane.showConfirmDialog(this,
                                        mdGUI.getStr("confirm_pos_rec_cc_bal"),
                                        mdGUI.getStr("question"),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon64.png"));
      // Only an explicit No keeps the dialog open; Yes or closing the prompt (CLOSED_OPTION) falls
      // through and hides the dialog.
      if(result == JOptionPane.NO_OPTION) {
        canceled = true;
        return;
      }
    }
    // Hiding the modal dialog returns control to the code that showed it.
    setVisible(false);
  }

  /**
  * This is called when the cancel button is pressed
  */
  private void cancelButtonPressed() {
    canceled = true;
    setVisible(false);
  }

  /**
  * OKButtonListener: 0 is the OK button, 2 is the cancel button
  */
  public void buttonPressed(int buttonNum) {
    // Button numbers other than OK and cancel are ignored.
    if(buttonNum == OKButtonPanel.ANSWER_OK) {
      okButtonPressed();
    } else if(buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      cancelButtonPressed();
    }
  }
}
