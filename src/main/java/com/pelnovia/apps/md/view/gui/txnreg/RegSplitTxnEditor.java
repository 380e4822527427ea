/*
 * Edits one split of a split transaction as a two-row register line. loadTxn copies a SplitTxn and
 * its parent into the fields, dataNeedsSaving compares the fields back against the transaction,
 * and saveTxn writes them after asking about reconciled amounts. memoField holds the split's own
 * description and carries the payee popup and auto-completion, while payeeField holds the parent's
 * description. The signed amount lives in a payment/deposit pair, and document listeners keep the
 * exchange rate and the other-currency amount in step through two reentrancy flags.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.AutoCompletable;
import com.pelnovia.apps.md.view.gui.AutoCompletion;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Acts as the AutoCompletable source for the memo and check-number completers and as the focus
 * listener that settles their matches.
 */
public class RegSplitTxnEditor extends RegTxnEditor 
  implements ActionListener, AutoCompletable, FocusListener {
  
  private RootAccount rootAcct = null;
  private AddressBook addressBook = null;
  /**
   * Starts as the constructor's account but is replaced by the loaded transaction's account in
   * loadTxn; auto-completion and the payee popup search within it.
   */
  private Account acct = null;
  private SplitTxn currentTxn = null;
  private boolean showTaxDate = false;
  /**
   * Stays empty until preferencesUpdated runs, so until then the check-number popup and completer
   * offer nothing.
   */
  private String[] checkNumTags = new String[0];
  private boolean onlineMode = false;
  private MDAction splitsAction = null;
  private MDAction newCategoryAction = null;
  private AutoCompletion payeeCompleter;
  private AutoCompletion checkNumCompleter;
  /**
   * Only the memo auto-completion lookup uses this; the payee popup always matches without regard
   * to case.
   */
  private boolean caseSensitiveAutoCompletion = false;  
  
  private TxnDateField dateField = null;
  private TxnDateField taxDateField = null;
  private TxnTextField checkNumField = null;
  private TxnTextField payeeField = null;
  private TxnTextField memoField = null;
  private TxnAcctField acctField = null;
  private TxnStatusField statusField = null;
  private TxnRateField rateField = null;
  private TxnAmtField otherAmtField = null;
  private TxnTagsField tagsField = null;
  
  private TxnAmtField paymentField = null;
  private TxnAmtField depositField = null;
  
  
  /**
   * Wires fields, completers and listeners but loads no transaction, so every listener must
   * tolerate currentTxn being null until loadTxn runs.
   */
  public RegSplitTxnEditor(PelnoviaGUI mdGUI, Account acct) {
    super(mdGUI);
    this.acct = acct;
    rootAcct = acct.getRootAccount();
    addressBook = rootAcct.getAddressBook();
    CurrencyType curr = acct.getCurrencyType();
    
    dateField = new TxnDateField(mdGUI);
    taxDateField = new TxnDateField(mdGUI);
    checkNumField = new TxnTextField(mdGUI, new CheckNumPopupSpec(mdGUI));
    payeeField = new TxnTextField(mdGUI);
    memoField = new TxnTextField(mdGUI, new PayeePopupSpec(mdGUI));
    acctField = new TxnAcctField(mdGUI, rootAcct);
    statusField = new TxnStatusField(mdGUI);
    tagsField = new TxnTagsField(mdGUI, rootAcct);
    
    rateField = new TxnRateField(mdGUI);
    // Created with the register account's currency; updateOtherAmount and loadTxn later set it in
    // the category's currency.
    otherAmtField = new TxnAmtField(mdGUI, curr);
    
    showTaxDate = mdGUI.getPreferences().getBoolSetting("gen.separate_tax_date", false);
    addAction("", 
      KeyStroke.getKeyStroke(KeyEvent.VK_Z, PelnoviaGUI.ACCELERATOR_MASK), 
      WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this);
    
    acctField.setExtraActions(new MDAction[0]);
      
    paymentField = new TxnAmtField(mdGUI, curr);
    depositField = new TxnAmtField(mdGUI, curr);
    
    // Bound to memoField rather than payeeField, matching the memoField branch in
    // findAutoCompletions.
    payeeCompleter = new AutoCompletion(this, memoField.getTextField());
    checkNumCompleter = new AutoCompletion(this, checkNumField.getTextField());
    // Lets focusLost adopt the completer's match when the user tabs out of the memo field.
    memoField.getTextField().addFocusListener(this);
    
    // Changing the category can change the currency pair, so the rate editor is refreshed.
    acctField.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        updateRateEditor();
      }
    });
    
    // Editing payment, deposit or rate recomputes the other-currency amount.
    DocumentListener amtConverter = new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) {
        updateOtherAmount();
      }
      public void changedUpdate(DocumentEvent evt) { }
      public void removeUpdate(DocumentEvent evt) {
        updateOtherAmount();
      }
    };
    
    // Editing the other-currency amount recomputes the rate, the reverse direction of
    // amtConverter.
    DocumentListener rateAdjuster = new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) {
        updateRateFromAmounts();
      }
      public void changedUpdate(DocumentEvent evt) { }
      public void removeUpdate(DocumentEvent evt) {
        updateRateFromAmounts();
      }
    };
    
    paymentField.getAmountField().getDocument().addDocumentListener(amtConverter);
    depositField.getAmountField().getDocument().addDocumentListener(amtConverter);
    rateField.getRateField().getDocument().addDocumentListener(amtConverter);
    
    otherAmtField.getAmountField().getDocument().addDocumentListener(rateAdjuster);
    
    
    
    
    // Numeric check numbers can be stepped from the keyboard: '-' or '_' decrements and '+' or '='
    // increments, so "101" with '+' becomes "102". keyTyped consumes the same characters so they
    // are not also inserted into the text.
    KeyAdapter checkNumAdjuster = new KeyAdapter() {
      
      public void keyTyped(KeyEvent evt) {
        if(currentTxn==null) return;
        Account account = currentTxn.getAccount();
        if(account==null) return;
        
        char ch = evt.getKeyChar();
        if(ch=='-' || ch == '_' || ch == '=' || ch == '+') {
          String chkNumVal = checkNumField.getText();
          if(StringUtils.isAllNumber(chkNumVal)) {
            evt.consume();
          }
        }
      }
      
      public void keyPressed(KeyEvent evt) {
        if(currentTxn==null) return;
        Account account = currentTxn.getAccount();
        if(account==null) return;
        
        char ch = evt.getKeyChar();
        if(ch=='-' || ch == '_') {
          String chkNumVal = checkNumField.getText();
          if(StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              // A value outside int range makes parseInt throw; the catch prints the stack trace
              // and leaves the text unchanged.
              int intVal = Integer.parseInt(chkNumVal) - 1;
              checkNumField.setText(String.valueOf(intVal));
            }catch(Throwable t) { t.printStackTrace(); }
          }
        } else if(ch=='+' || ch == '=') {
          String chkNumVal = checkNumField.getText();
          if(StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              int intVal = Integer.parseInt(chkNumVal) + 1;
              checkNumField.setText(String.valueOf(intVal));
            }catch(Throwable t) { t.printStackTrace(); }
          }
          else if(chkNumVal.length()==0) {
            if(account!=null) {
              evt.consume();
              checkNumField.setText(String.valueOf(account.getNextCheckNumber()));
            }
          }
        }
      }
    };
    checkNumField.getTextField().addKeyListener(checkNumAdjuster);
    
  }
  
  
  public void actionPerformed(ActionEvent evt) {
  }
  
  public boolean getAutoRecordTxns() {
    return false;
  }
  
  public void setCheckNumber(String checkNum) {
    checkNumField.setText(checkNum);
  }

  /**
   * The payee is written to memoField, the field that carries the payee popup and completer.
   */
  public void setPayee(String payee) {
    memoField.setText(payee);
  }

  public void setMemo(String memo) {
  }
  
  
  @Override
  public Action[] getExtraActions() {
    return null;
  }

  
  
  /**
   * These flags stop the listener ping-pong: updateOtherAmount rewrites otherAmtField, which fires
   * rateAdjuster, which returns at once while updatingOtherAmount is true; the same holds the
   * other way for rate updates.
   */
  private boolean updatingOtherAmount = false;
  private boolean updatingRate = false;
  /**
   * Without a currency difference, the other amount equals the absolute amount and stays hidden.
   * Otherwise it is the absolute amount divided by the rate after Util.safeRate, rounded; for
   * example, 10000 at an effective rate of 0.8 gives 12500.
   */
  private void updateOtherAmount() {
    try {
      if(updatingRate) return;
      // The flag is raised before the early returns, and the finally block lowers it on every
      // path.
      updatingOtherAmount = true;
      // The fields' documents also change while the editor is set up, before a txn is loaded.
      if(currentTxn==null) return;
      Account acct = currentTxn.getAccount();
      if(acct==null) return;
      Account category = acctField.getSelectedAccount();
      if(category==null) return;
      CurrencyType curr1 = acct.getCurrencyType();
      CurrencyType curr2 = category.getCurrencyType();
      long amt = Math.abs(getCurrentAmount());
      // A null register currency is handled as needing no conversion.
      if(curr1==null || curr1==curr2) {
        otherAmtField.setAmount(curr2, amt);
        otherAmtField.setVisible(false);
      } else {
        long otherAmt = Math.round((double)amt / Util.safeRate(rateField.getRawRate()));
        otherAmtField.setAmount(curr2, otherAmt);
        otherAmtField.setVisible(true);
      }
    } finally {
      updatingOtherAmount = false;
    }
  }
  
  
  /**
   * A rate is fetched for the transaction date only when rateField does not already hold this
   * currency pair, so a rate the user typed survives re-selecting the same category. A missing
   * category, or one in the same currency, resets the rate to 1.0.
   */
  private void updateRateEditor() {
    Account thisAcct = currentTxn.getAccount();
    if(thisAcct==null) return;
    Account acct = acctField.getSelectedAccount();
    if(acct==null || acct.getCurrencyType()==thisAcct.getCurrencyType()) {
      rateField.setUserRate(1.0, null, null);
    } else {
      CurrencyType curr1 = thisAcct.getCurrencyType();
      CurrencyType curr2 = acct.getCurrencyType();
      if(!rateField.hasCurrencies(curr1, curr2)) {
        double userRate = CurrencyUtil.getUserRate(curr2, curr1, dateField.getDate());
        rateField.setUserRate(userRate, curr1, curr2);
      }
    }
  }
  
  
  /**
   * Derives rate = |amount| / |other amount|, the inverse of updateOtherAmount; 10000 against
   * 12500 gives 0.8. A zero other amount returns early and leaves the rate untouched, avoiding a
   * division by zero.
   */
  private void updateRateFromAmounts() {
    try {
      if(updatingOtherAmount) return;
      updatingRate = true;
      if(currentTxn==null) return;
      Account thisAcct = currentTxn.getAccount();
      if(thisAcct==null) return;
      Account acct = acctField.getSelectedAccount();
      if(acct==null || acct.getCurrencyType()==thisAcct.getCurrencyType()) {
        rateField.setUserRate(1.0, null, null);
      } else {
        CurrencyType curr1 = thisAcct.getCurrencyType();
        CurrencyType curr2 = acct.getCurrencyType();
        long otherAmt = Math.abs(otherAmtField.getAmount());
        if(otherAmt==0) return;
        double rate = (double)Math.abs(getAmount()) / (double)otherAmt;
        rateField.setUserRate(rate, curr1, curr2);
      }
    } finally {
      updatingRate = false;
    }
  }
    
  
  /**
   * Builds a category filter that shows all eight listed account kinds, scoped to the
   * transaction's own account as container when one is given.
   */
  private AcctFilter getAcctSearch(AbstractTxn txn) {
    DefaultAcctSearch acctSearch = new DefaultAcctSearch();
    acctSearch.setFormatMethod(0);
    acctSearch.setShowBankAccounts(true);
    acctSearch.setShowCreditCardAccounts(true);
    acctSearch.setShowInvestAccounts(true);
    acctSearch.setShowIncomeAccounts(true);
    acctSearch.setShowExpenseAccounts(true);
    acctSearch.setShowAssetAccounts(true);
    acctSearch.setShowLiabilityAccounts(true);
    acctSearch.setShowLoanAccounts(true);
    if(txn != null)
      acctSearch.setContainerAccount(txn.getAccount());
    return acctSearch;
  }
    
  
  /**
   * Maps the two-row grid to fields. Row 0 spans columns 0–6. Row 1 uses columns 0 (only when the
   * tax date is shown), 2, 3, 5 and 6, and every other cell returns null.
   */
  public synchronized TxnEditField getEditorField(int row, int column) {
    if(row==0) {
      switch(column) {
        case 0: return dateField;
        case 1: return checkNumField;
        case 2: return payeeField;
        case 3: return acctField;
        case 4: return statusField;
        case 5: return paymentField;
        case 6: return depositField;
        
      }
    } else if(row==1) {
      switch(column) {
        case 0: return showTaxDate ? taxDateField : null;
        case 2: return memoField;
        case 3: return tagsField;
        case 5: return rateField;
        case 6: return otherAmtField;
      }
    }
    return (TxnEditField)null;
  }
  
  /**
   * This is the signed deposit-minus-payment value; callers that need a magnitude take Math.abs
   * themselves.
   */
  public long getCurrentAmount() {
    return getAmount();
  }
  
  /**
   * Assumes the loaded transaction has an account; no transaction gives null.
   */
  public CurrencyType getCurrentCurrency() {
    if(currentTxn==null) return null;
    return currentTxn.getAccount().getCurrencyType();
  }
  
  
  /** this is called to notify us of prefs updates */
  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getPreferences();
    checkNumTags = rootAcct.getCheckNumTags(mdGUI.getStr("deflt_chknum_list"));
    showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
    caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);
    super.preferencesUpdated();
  }
  
  /**
   * Returns true at the first difference. A non-split transaction counts as needing saving. Text
   * fields are compared after trimming, so edits that only add or remove surrounding spaces do not
   * count.
   */
  public boolean dataNeedsSaving(AbstractTxn txn) {
    if(!(txn instanceof SplitTxn)) {
      System.err.println("Error:  trying to save non-split transaction in a split editor");
      return true;
    }
    SplitTxn stxn = (SplitTxn)txn;
    if(dateField.getDate() != txn.getDateInt()) {
      return true;
    }
    if(taxDateField.getDate() != txn.getTaxDateInt()) {
      return true;
    }
    if(!txn.getCheckNumber().trim().equals(checkNumField.getText().trim())) {
      return true;
    }
    if(!stxn.getParentTxn().getDescription().trim().equals(payeeField.getText().trim())) {
      return true;
    }
    if(!txn.getDescription().trim().equals(memoField.getText().trim())) {
      return true;
    }
    // getAmount is signed, so swapping an amount between payment and deposit counts as a change.
    if(txn.getValue() != (long)getAmount()) {
      return true;
    }
    // The category is compared by object identity with the parent's account.
    if(stxn.getParentTxn().getAccount() != acctField.getSelectedAccount()) {
      return true;
    }
    if(tagsField.tagsAreDifferent(stxn.getParentTxn())) {
      return true;
    }
    if(statusField.getStatus() != txn.getStatus()) {
      return true;
    }
    return false;
  }
  
  
  /**
   * Throws ClassCastException for non-split transactions. currentTxn is set first so the document
   * listeners fired by the setters below see the new transaction.
   */
  public void loadTxn(AbstractTxn txn) {
    currentTxn = (SplitTxn)txn;
    acct = txn.getAccount();
    acct.getCurrencyType();
    acctField.setAccountFilter(getAcctSearch(txn), acct);
    dateField.setDate(txn.getDateInt());
    taxDateField.setDate(txn.getTaxDateInt());
    checkNumField.setText(txn.getCheckNumber());
    payeeField.setText(txn.getParentTxn().getDescription());
    memoField.setText(txn.getDescription());
    statusField.setStatus(txn.getStatus());
    // The category field shows the parent transaction's account.
    acctField.setRegularMode(txn.getParentTxn().getAccount());
    setAmount(currentTxn.getAccount().getCurrencyType(), currentTxn.getValue());
    
    // Runs before the stored rate and parent amount are written, so those stored values replace
    // any looked-up rate and any other amount computed by the listeners.
    updateRateEditor();
    rateField.setRawRate(currentTxn.getRate(),
      currentTxn.getParentTxn().getAccount().getCurrencyType(), 
      currentTxn.getAccount().getCurrencyType());
    otherAmtField.setAmount(currentTxn.getParentTxn().getAccount().getCurrencyType(), 
      Math.abs(currentTxn.getParentAmount()));
    
    tagsField.setTags(currentTxn.getParentTxn());
  }
  
  
  
  
  /**
   * Negative amounts go to payment and positive ones to deposit; -2500 gives payment 2500 and
   * deposit 0, and zero clears both.
   */
  private void setAmount(CurrencyType curr, long amt) {
    paymentField.setAmount(curr, amt < 0 ? -amt : 0);
    depositField.setAmount(curr, amt > 0 ? amt : 0);
  }
  /**
   * Deposit minus payment; if both are filled, payment 300 and deposit 1000 give 700.
   */
  private long getAmount() {
    long newAmount = 0;
    newAmount -= paymentField.getAmount();
    newAmount += depositField.getAmount();
    return newAmount;
  }
  
  /**
   * The parent's value has the opposite sign, so it is compared against the negated editor amount.
   * Past the early return, both conditions require a stored status of 20, so the result is true
   * exactly when that transaction's amount would change while its status is 20.
   */
  private Boolean needsClearedWarning(AbstractTxn txn) {
    long amt;
    if(txn instanceof SplitTxn)
      amt = getAmount();
    else
      amt = -getAmount();
    // An unchanged amount never warns, even if the status field was changed.
    if(amt == txn.getValue()) return false;
    // status 20 is the reconciled/cleared status
    if((txn.getStatus()==20 && amt != txn.getValue()) 
        || (txn.getStatus() != statusField.getStatus() 
          && txn.getStatus()==20)) {
      return true;
    }
    return false;
  }
    
    
  /**
   * Both confirmations come before any write, so declining either one returns false with the
   * transaction untouched. The split is checked first, then the parent.
   */
  protected boolean saveTxn(AbstractTxn atxn) {
    if( (atxn instanceof SplitTxn)==false ) {
      System.err.println("Error:  trying to save non-split transaction in a split editor");
      return true;
    }
    SplitTxn txn = (SplitTxn)atxn;
    ParentTxn ptxn = txn.getParentTxn();
    
    Boolean warningAnswer = needsClearedWarning(txn);
    if(warningAnswer!=null) {
      if(warningAnswer.booleanValue()==true) {
        boolean q = mdGUI.askQuestion(mdGUI.getStr("question"), 
          mdGUI.getStr("ask_save_cleared_txn"));
        if(!q) return false;
      }
    }
    warningAnswer = needsClearedWarning(ptxn);
    if(warningAnswer!=null) {
      if(warningAnswer.booleanValue()==true) {
        boolean q = mdGUI.askQuestion(mdGUI.getStr("question"), 
          mdGUI.getStr("ask_save_cleared_other"));
        if(!q) return false;
      }
    }
    
    
    txn.getParentTxn().setDateInt(dateField.getDate());
    // With the tax date hidden, it is copied from txn.getDateInt() after the parent's date has
    // been set.
    if(showTaxDate)
      txn.getParentTxn().setTaxDateInt(taxDateField.getDate());
    else
      txn.getParentTxn().setTaxDateInt(txn.getDateInt());
    txn.setCheckNumber(checkNumField.getText());
    txn.setStatus(statusField.getStatus());
    
    txn.getParentTxn().setDescription(payeeField.getText());
    txn.setDescription(memoField.getText());
    
    txn.getParentTxn().setAccount(acctField.getSelectedAccount());
    long amount = getAmount();
    double rate = rateField.getRawRate();
    // The field holds a magnitude, so it takes the amount's sign; amount -10000 with other amount
    // 12500 stores -12500.
    long otherAmount = otherAmtField.getAmount() * (amount < 0 ? -1 : 1);
    txn.setAmount(amount, rate, otherAmount);
    // Tags are written onto the parent transaction, where loadTxn reads them from.
    tagsField.getTags(txn.getParentTxn());
    return true;
  }
  
  
  
  
  /** Auto-completions.  The returned objects can be:
    * 1. AddressBook.AddressEntry
    * 2. String
    * 3. SplitTxn
    *
    * @param field The text field to complete against.
    * @param prefix The String to find a completion for.
    * @return Completions, as objects specified above, or null.
    */
  public Object[] findAutoCompletions(JTextComponent field, String prefix) {
    // Each branch returns at most one completion. For the memo field, the first matching split
    // transaction wins; otherwise the first address entry whose name starts with the prefix is
    // used, with case always significant. Check-number tags are matched without regard to case.
    if(field == memoField.getTextField()) {
      if(prefix.length() < 1)
        return null;
      if(acct==null) return null;
      SplitTxn[] matches = acct.getRootAccount().getTransactionSet()
        .matchSplitPayee(acct, prefix, 
          caseSensitiveAutoCompletion, 1);
      if(matches != null && matches.length > 0)
        return matches;
      int sizeOfBook = addressBook.getSize();
      for(int count=0; count<sizeOfBook; count++) {
        AddressBook.AddressEntry entry = addressBook.getEntry(count);
        if(entry.getName().startsWith(prefix)) {
          return new AddressBook.AddressEntry[] { entry };
        }
      }
    } else if(field == checkNumField.getTextField()) {
      // Both sides are upper-cased, so "ch" matches a tag starting with "CH".
      prefix = prefix.toUpperCase();
      for(int i=0; i<checkNumTags.length; i++) {
        if(checkNumTags[i].toUpperCase().startsWith(prefix)) {
          return new Object[] { checkNumTags[i] };
        }
      }
    }
    return null;
  }
  
  /**
   * Transactions give their description, address entries their name, and strings themselves;
   * anything else falls back to String.valueOf.
   */
  public String getTextForObject(JTextComponent field, Object obj) {
    if(obj instanceof AbstractTxn) {
      return ((AbstractTxn)obj).getDescription();
    } else if(obj instanceof AddressBook.AddressEntry) {
      return ((AddressBook.AddressEntry)obj).getName();
    } else if(obj instanceof String) {
      return (String)obj;
    }
    return String.valueOf(obj);
  }
  
  
  
  
  
  public void focusGained(FocusEvent evt) {
  }
  
  /**
   * An item already chosen from the memo popup is kept as is. Otherwise the completer's current
   * match, if any, becomes the selection.
   */
  public void focusLost(FocusEvent evt) {
    if(evt.getSource() == memoField.getTextField()) {
      Object selObj = memoField.getSelectedItem();
      if(selObj != null) {
        if(!(selObj instanceof SplitTxn)) {
          System.err.println("Unidentified object selected in payee popup: " + selObj);
        }
        return;
      }
      selObj = payeeCompleter.getMatch();
      if(selObj==null) return;
      memoField.setSelectedItem(selObj);
      return;
      
    } else if(evt.getSource() == dateField) {
      // When the loaded transaction's id is negative, the tax date follows the edited date.
      if(currentTxn!=null && currentTxn.getTxnId() < 0)
        taxDateField.setDate(dateField.getDate());
      else
        dateField.getDate();
    } else if(evt.getSource() == taxDateField.getComponent()) {
      taxDateField.getDate();
    } else if(evt.getSource() == checkNumField.getTextField()) {
      Object match = checkNumCompleter.getMatch();
      if(match != null) {
        String matchStr = String.valueOf(match);
        // take the matched tag's own capitalization when it equals the typed text
        if(matchStr.equalsIgnoreCase(checkNumField.getText()))
          checkNumField.setText(matchStr);
      }
      checkNumField.hidePopup();
    }
  }
  
  
    
  
  /**
   * Wraps the localized "print" label in braces to form the check-number tag.
   */
  String getToBePrintedTag() {
    return "{"+mdGUI.getStr("chknum_print")+"}";
  }
  
  
  
  
  /**
   * Fills payment or deposit from the loaded transaction's value in acct's currency; with no
   * transaction loaded, both become zero.
   */
  private void setAmount() {
    long amount = currentTxn==null?0:currentTxn.getValue();
    CurrencyType curr = acct.getCurrencyType();
    if(amount < 0) {
      paymentField.setAmount(curr, -amount);
      depositField.setAmount(curr, 0);
    } else {
      paymentField.setAmount(curr, 0);
      depositField.setAmount(curr, amount);
    }
  }

  
  
  
  /**
   * Supplies memo popup entries: up to 10 matching split transactions, then every address entry
   * whose name contains the text, ignoring case.
   */
  private class PayeePopupSpec extends PopupEntrySpec {
    PayeePopupSpec(PelnoviaGUI mdGUI) {
      super(mdGUI);
    }

    /**
     * Returns an Iterator over the elements to be included in the popup list.
     */
    public Iterator getPopupElements(TxnTextField field) {
      JTextField textField = field.getTextField();
      String text = textField.getText();
      // Only the text before the selection start is searched; a caret at position 0 searches the
      // whole text.
      int caretPos = textField.getSelectionStart();
      if(caretPos > 0)
        text = text.substring(0, caretPos);
      ArrayList elements = findRelevantPopupEntries(text);
      if(elements==null) return null;
      return elements.iterator();
    }
    
    public ArrayList findRelevantPopupEntries(String currentText) {
        if(acct==null) return null;
        SplitTxn[] matches = rootAcct.getTransactionSet()
          .matchSplitPayee(acct, currentText, false, 10);
        ArrayList matchList = new ArrayList();
        for(int i=0; matches!=null && i<matches.length; i++) {
          if(matches[i]!=null)
            matchList.add(matches[i]);
        }
        currentText = currentText.toLowerCase();
        int sizeOfBook = addressBook.getSize();
        for(int count=0; count<sizeOfBook; count++) {
          AddressBook.AddressEntry entry = addressBook.getEntry(count);
          if(entry.getName().toLowerCase().indexOf(currentText) >=0) {
            matchList.add(entry);
          }
        }
        // An empty result returns null rather than an empty list, and getPopupElements passes that
        // null on.
        if(matchList.size() <= 0) return null;
        return matchList;
    }
  }
  
  
  /**
   * Lists every check-number tag, and replaces a picked entry starting with "<" with the account's
   * next check number.
   */
  private class CheckNumPopupSpec extends PopupEntrySpec {
    CheckNumPopupSpec(PelnoviaGUI mdGUI) {
      super(mdGUI);
    }

    /**
     * Returns an Iterator over the elements to be included in the popup list.
     */
    public Iterator getPopupElements(TxnTextField field) {
      return Arrays.asList(checkNumTags).iterator();
    }
    
    /**
     * Fills in the account's next check number when an entry starting with
     * "<" is picked; otherwise uses the default handling.
     */
    public void entryWasSelected(TxnTextField field, Object item) {
      if(currentTxn==null) return;
      Account account = currentTxn.getAccount();
      if(account==null) return;
      // Any other entry, or a null item, falls back to the base class handling.
      if(item != null && item instanceof String && ((String)item).startsWith("<")) {
        checkNumField.setText(String.valueOf(account.getNextCheckNumber()));
        checkNumField.hidePopup();
      } else {
        super.entryWasSelected(field, item);
      }
    }

  }
}
