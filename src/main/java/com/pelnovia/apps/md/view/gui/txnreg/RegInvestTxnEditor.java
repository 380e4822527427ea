/*
 * Provides an inline register editor for transactions in an investment account. It builds one edit
 * field per grid cell (date, action, payee, shares, price, amount, fee and several account
 * pickers), and getEditorField maps each row and column to one of these fields. loadTxn reads a
 * transaction into an InvestFields snapshot, copies it into the fields with populateFields, then
 * enables the fields that the selected action type uses. saveTxn reads the fields back, writes
 * them into the parent transaction and can update the security's price history. A shared document
 * listener keeps amount and price in step while text is edited. The settingFields flag silences
 * that listener during loading, and the payee and check-number fields offer popups and
 * auto-completion from past transactions, the address book and check-number tags.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AutoCompletable;
import com.pelnovia.apps.md.view.gui.AutoCompletion;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Acts as its own listener in three roles: ActionListener for the tax-date sync and new-category
 * actions, AutoCompletable as the data source of both AutoCompletion instances, and FocusListener
 * for the payee and date fields.
 */
public class RegInvestTxnEditor
  extends RegTxnEditor
  implements ActionListener, AutoCompletable, FocusListener
{
  /**
   * The root account and address book are fixed here from the constructor's account, while account
   * itself is replaced by each loadTxn.
   */
  private RootAccount rootAcct = null;
  private AddressBook addressBook = null;
  private Account account = null;
  /**
   * For a ParentTxn this holds a duplicate rather than the object passed in, so the identity check
   * at the start of loadTxn only short-circuits repeated loads of a non-parent transaction.
   */
  private AbstractTxn currentTxn = null;
  private boolean showTaxDate = false;
  private boolean onlineMode = false;
  private DefaultAcctSearch acctSearch;
  /**
   * Localized action labels, index-aligned with InvestTxnType.ALL_TXN_TYPES; getTxnType,
   * getTxnTypeIndex and InvestActionRenderer all rely on position i in both arrays naming the same
   * type.
   */
  private String[] txnTypeIDs = new String[0];
  /**
   * Rebuilt in preferencesUpdated; feeds both the check-number popup and check-number
   * auto-completion.
   */
  private String[] checkNumTags = new String[0];
  private MDAction newCategoryAction = null;
  private MDAction syncTaxDateAction = null;
  private AutoCompletion payeeCompleter;
  private AutoCompletion checkNumCompleter;
  private boolean caseSensitiveAutoCompletion = false;
  /**
   * True only while loadTxn is filling the fields; the amount adjuster returns early while it is
   * set, so loaded values are not recomputed from one another.
   */
  private boolean settingFields = false;
  private TxnDateField dateField = null;
  private TxnDateField taxDateField = null;
  private TxnPopupField txnActionField = null;
  private TxnTextField checkNumField = null;
  private TxnTextField payeeField = null;
  private TxnTextField memoField = null;
  private TxnStatusField statusField = null;
  private TxnAmtField amountField = null;
  private TxnAmtField sharesField = null;
  private TxnRateField priceField = null;
  private TxnAcctField categoryField = null;
  private TxnAcctField acctField = null;
  private TxnAcctField securityField = null;
  private TxnAcctField feeAcctField = null;
  private TxnAmtField feeField = null;
  
  /**
   * The account must be non-null because its root account and currency are read at once.
   * getTxnTypeLabels must run before txnActionField is built, and preferencesUpdated comes last
   * because it touches sharesField.
   */
  public RegInvestTxnEditor(PelnoviaGUI mdGUI, Account acct)
  {
    super(mdGUI);
    
    this.account = acct;
    this.rootAcct = this.account.getRootAccount();
    this.addressBook = this.rootAcct.getAddressBook();
    this.txnTypeIDs = getTxnTypeLabels();
    this.dateField = new TxnDateField(mdGUI);
    this.taxDateField = new TxnDateField(mdGUI);
    this.checkNumField = new TxnTextField(mdGUI, new CheckNumPopupSpec(mdGUI));
    this.payeeField = new TxnTextField(mdGUI, new PayeePopupSpec(mdGUI));
    this.memoField = new TxnTextField(mdGUI);
    this.statusField = new TxnStatusField(mdGUI);
    this.acctField = new TxnAcctField(mdGUI, this.rootAcct);
    this.txnActionField = new TxnPopupField(mdGUI, this.txnTypeIDs);
    this.priceField = new TxnRateField(mdGUI);
    this.categoryField = new TxnAcctField(mdGUI, this.rootAcct);
    this.securityField = new TxnAcctField(mdGUI, this.rootAcct);
    this.feeAcctField = new TxnAcctField(mdGUI, this.rootAcct);
    // Read here for the first time and again in preferencesUpdated, which lets a preference change
    // show or hide the tax-date cell in getEditorField.
    this.showTaxDate = mdGUI.getPreferences().getBoolSetting("gen.separate_tax_date", false);
    this.newCategoryAction = new MDAction(mdGUI, "new_category", "new_category", this);
    // The accelerator plus Y copies the entry date into the tax-date field through
    // actionPerformed.
    this.syncTaxDateAction = addAction("sync_tax_date", KeyStroke.getKeyStroke(KeyEvent.VK_Y, PelnoviaGUI.ACCELERATOR_MASK), WHEN_IN_FOCUSED_WINDOW, this);
    
    addAction("", KeyStroke.getKeyStroke(KeyEvent.VK_Z, PelnoviaGUI.ACCELERATOR_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this);
    
    CurrencyType curr = this.account.getCurrencyType();
    
    // All three amount fields start in the account currency; the security listener below moves
    // sharesField to the security's currency once a security is chosen.
    this.amountField = new TxnAmtField(mdGUI, curr);
    this.sharesField = new TxnAmtField(mdGUI, curr);
    this.feeField = new TxnAmtField(mdGUI, curr);
    
    this.txnActionField.setNullEntryLabel(mdGUI.getStr("table_column_action"));
    this.checkNumField.setNullEntryLabel(mdGUI.getStr("table_column_checknum"));
    this.payeeField.setNullEntryLabel(mdGUI.getStr("table_column_description"));
    this.memoField.setNullEntryLabel(mdGUI.getStr("table_column_memo"));
    this.amountField.setNullEntryLabel(mdGUI.getStr("table_column_amount"));
    this.sharesField.setNullEntryLabel(mdGUI.getStr("table_column_shares"));
    this.priceField.setNullEntryLabel(mdGUI.getStr("table_column_price"));
    this.categoryField.setNullEntryLabel(mdGUI.getStr("category"));
    this.acctField.setNullEntryLabel(mdGUI.getStr("sec_xfr_acct"));
    this.securityField.setNullEntryLabel(mdGUI.getStr("sec"));
    this.feeAcctField.setNullEntryLabel(mdGUI.getStr("table_column_feecat"));
    this.feeField.setNullEntryLabel(mdGUI.getStr("table_column_fee"));
    
    this.txnActionField.setPopupEntryRenderer(new InvestActionRenderer());
    // Filter for the transfer-account picker; it lists every account kind enabled below, and
    // loadTxn sets its container account to the loaded transaction's account.
    this.acctSearch = new DefaultAcctSearch();
    this.acctSearch.setFormatMethod(0);
    this.acctSearch.setShowBankAccounts(true);
    this.acctSearch.setShowCreditCardAccounts(true);
    this.acctSearch.setShowInvestAccounts(true);
    this.acctSearch.setShowIncomeAccounts(true);
    this.acctSearch.setShowExpenseAccounts(true);
    this.acctSearch.setShowAssetAccounts(true);
    this.acctSearch.setShowLiabilityAccounts(true);
    this.acctSearch.setShowLoanAccounts(true);
    
    // Each completer calls back into findAutoCompletions and getTextForObject with its own text
    // field, which is how those methods tell payee from check number.
    this.payeeCompleter = new AutoCompletion(this, this.payeeField.getTextField());
    this.checkNumCompleter = new AutoCompletion(this, this.checkNumField.getTextField());
    // Losing focus on the payee field resolves a completion. Losing focus on the date field may
    // copy the date into the tax date.
    this.payeeField.getTextField().addFocusListener(this);
    this.dateField.getComponent().addFocusListener(this);
    
    // Any change of action re-runs the enabling rules, so fields appear and disappear as the user
    // picks a type.
    this.txnActionField.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent evt)
      {
        RegInvestTxnEditor.this.enableFieldsBasedOnTxnType();
      }
    });
    // On a security change, shares are expressed in the security's currency and price is expressed
    // between the account and security currencies. If either currency is null, nothing changes.
    this.securityField.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent evt)
      {
        CurrencyType curr = RegInvestTxnEditor.this.account != null ? RegInvestTxnEditor.this.account.getCurrencyType() : null;
        if (curr == null) {
          return;
        }
        Account sec = RegInvestTxnEditor.this.securityField.getSelectedAccount();
        CurrencyType secCurr = sec != null ? sec.getCurrencyType() : null;
        if (secCurr == null) {
          return;
        }
        RegInvestTxnEditor.this.sharesField.setCurrencyType(secCurr);
        

        RegInvestTxnEditor.this.priceField.setCurrencies(curr, secCurr);
      }
    });
    // keeps amount, shares, price and fee consistent while any of them is edited
    DocumentListener amtAdjuster = new DocumentListener()
    {
      // Re-entrancy guard: setting the amount or price from inside this listener edits another
      // watched document, which would otherwise call insertUpdate again recursively.
      private boolean updating = false;
      
      public void insertUpdate(DocumentEvent e)
      {
        if ((this.updating) || (RegInvestTxnEditor.this.settingFields)) {
          return;
        }
        if (RegInvestTxnEditor.this.account == null) {
          return;
        }
        // Recomputes only when shares, amount, price and fee are all enabled, i.e. for action
        // types that use all four together; for other types each field is left as typed.
        if (!RegInvestTxnEditor.this.sharesField.getComponent().isEnabled()) {
          return;
        }
        if (!RegInvestTxnEditor.this.amountField.getComponent().isEnabled()) {
          return;
        }
        if (!RegInvestTxnEditor.this.priceField.getComponent().isEnabled()) {
          return;
        }
        if (!RegInvestTxnEditor.this.feeField.getComponent().isEnabled()) {
          return;
        }
        this.updating = true;
        // The amount is the shares' value, as InvestFields reads it back from the security part;
        // the fee is stored in a part of its own, so it is not added to the amount. Example: 10
        // shares at 5.00 with a 1.00 fee gives 50.00 for a buy and for a sell.
        if (Main.DEBUG) {
          System.err.println("autoprice: amt=" + RegInvestTxnEditor.this.amountField.getAmountField().parseValue() + "; share=" + RegInvestTxnEditor.this.sharesField.getAmountField().parseValue());
        }
        try
        {
          Document doc = e.getDocument();
          String docText = doc.getText(0, doc.getLength());
          // Shares edited: amount becomes round(shares × adjPrice), where adjPrice is the user
          // price converted by getRawRate between the account and shares currencies. For example,
          // 1000 parsed shares with an adjPrice of 0.5 gives 500.
          if (doc == RegInvestTxnEditor.this.sharesField.getAmountField().getDocument())
          {
            // Shares come from docText, the edited document's own text, while the price comes from
            // the price field.
            long numShares = RegInvestTxnEditor.this.sharesField.getAmountField().parseValue(docText);
            double adjPrice = CurrencyUtil.getRawRate(RegInvestTxnEditor.this.account.getCurrencyType(), RegInvestTxnEditor.this.sharesField.getAmountField().getCurrencyType(), RegInvestTxnEditor.this.priceField.getUserRate());
            RegInvestTxnEditor.this.amountField.setAmount(RegInvestTxnEditor.this.account.getCurrencyType(), Math.round(numShares * adjPrice));

          }
          else if (doc == RegInvestTxnEditor.this.priceField.getRateField().getDocument())
          {
            // Price edited: the new price is parsed from the field with parseUserRate, and shares
            // come from the shares field.
            long numShares = RegInvestTxnEditor.this.sharesField.getAmount();
            double adjPrice = CurrencyUtil.getRawRate(RegInvestTxnEditor.this.account.getCurrencyType(), RegInvestTxnEditor.this.sharesField.getAmountField().getCurrencyType(), RegInvestTxnEditor.this.priceField.parseUserRate());
            RegInvestTxnEditor.this.amountField.setAmount(RegInvestTxnEditor.this.account.getCurrencyType(), Math.round(numShares * adjPrice));


          }
          else if (doc == RegInvestTxnEditor.this.feeField.getAmountField().getDocument())
          {
            // A fee edit recomputes the amount from the current shares and price only.
            long numShares = RegInvestTxnEditor.this.sharesField.getAmount();
            double adjPrice = CurrencyUtil.getRawRate(RegInvestTxnEditor.this.account.getCurrencyType(), RegInvestTxnEditor.this.sharesField.getAmountField().getCurrencyType(), RegInvestTxnEditor.this.priceField.getUserRate());
            RegInvestTxnEditor.this.amountField.setAmount(RegInvestTxnEditor.this.account.getCurrencyType(), Math.round(numShares * adjPrice));


          }
          else if (doc == RegInvestTxnEditor.this.amountField.getAmountField().getDocument())
          {
            // Typing the amount back-solves the price as amount / shares. Example: a buy of 10
            // shares with amount 50.00 gives a price of 5.00.
            long numShares = RegInvestTxnEditor.this.sharesField.getAmount();
            long shareValue = RegInvestTxnEditor.this.amountField.getAmountField().parseValue(docText);
            // With zero shares or a zero amount the price is left alone, which also avoids
            // dividing by zero shares below.
            if ((numShares != 0L) && (shareValue != 0L))
            {
              double adjPrice = CurrencyUtil.getRawRate(RegInvestTxnEditor.this.account.getCurrencyType(), RegInvestTxnEditor.this.sharesField.getAmountField().getCurrencyType(), RegInvestTxnEditor.this.priceField.parseUserRate());
              long oldAmount = Math.round(numShares * adjPrice);
              // The price is rewritten only when the typed amount differs from what the current
              // price already yields. For example, 10 shares at 5.00 with 50.00 typed leaves the
              // price text untouched.
              if (oldAmount != shareValue)
              {
                // The new price is amount divided by shares, converted back to a user rate for
                // display.
                double userPrice = CurrencyUtil.getUserRate(RegInvestTxnEditor.this.sharesField.getAmountField().getCurrencyType(), RegInvestTxnEditor.this.account.getCurrencyType(), (double)shareValue / numShares);
                RegInvestTxnEditor.this.priceField.setUserRate(userPrice);
              }
            }
          }
        }
        catch (Exception ex)
        {
          System.err.println("Invalid value: " + ex);
        }
        finally
        {
          // Resetting in finally matters: if a parse error left the guard set, every later edit
          // would be ignored.
          this.updating = false;
        }
      }
      
      public void changedUpdate(DocumentEvent e) {}
      
      // Deletions, such as backspace, trigger the same recomputation as insertions.
      public void removeUpdate(DocumentEvent e)
      {
        insertUpdate(e);
      }
    };
    // One listener instance serves all four documents; insertUpdate tells them apart by comparing
    // the event's document with each field's document by identity.
    this.priceField.getRateField().getDocument().addDocumentListener(amtAdjuster);
    this.sharesField.getAmountField().getDocument().addDocumentListener(amtAdjuster);
    this.amountField.getAmountField().getDocument().addDocumentListener(amtAdjuster);
    this.feeField.getAmountField().getDocument().addDocumentListener(amtAdjuster);
    
    preferencesUpdated();
  }
  
  public boolean getAutoRecordTxns()
  {
    return false;
  }
  
  public Action[] getExtraActions()
  {
    return null;
  }
  
  public void setCheckNumber(String checkNum)
  {
    this.checkNumField.setText(checkNum);
  }
  
  public void setPayee(String payee)
  {
    this.payeeField.setText(payee);
  }
  
  public void setMemo(String memo)
  {
    this.memoField.setText(memo);
  }
  
  /**
   * Builds labels in ALL_TXN_TYPES order from each type's resource key, so the array length equals
   * the number of types.
   */
  private String[] getTxnTypeLabels()
  {
    String[] tmp = new String[InvestTxnType.ALL_TXN_TYPES.length];
    for (int i = 0; i < tmp.length; i++) {
      tmp[i] = this.mdGUI.getStr(InvestTxnType.ALL_TXN_TYPES[i].getResourceKey());
    }
    return tmp;
  }
  
  /**
   * Dispatches by the action's command; the tax-date sync copies the entry date as it is shown at
   * that moment.
   */
  public void actionPerformed(ActionEvent evt)
  {
    if (this.syncTaxDateAction.matchesCommand(evt))
    {
      this.taxDateField.setDate(this.dateField.getDate());
    }
    else if (this.newCategoryAction.matchesCommand(evt))
    {
      this.mdGUI.showInfoMessage("Create New Category - Not Implemented Yet");
    }
  }
  



  /**
   * Row 0 is the transaction's first grid line and row 1 its second. When the register type
   * suppresses the date column, column is shifted up by one, so visible column 0 maps to the
   * action field. Null means an empty cell: row 1 column 3, the tax-date cell when showTaxDate is
   * off, and any row or column outside 0–1 and 0–7.
   */
  public synchronized TxnEditField getEditorField(int row, int column)
  {
    if (this.regInfo.getRegisterType().getSuppressDateColumn()) {
      column++;
    }
    if (row == 0) {
      switch (column)
      {
      case 0: 
        return this.dateField;
      case 1: 
        return this.txnActionField;
      case 2: 
        return this.payeeField;
      case 3: 
        return this.statusField;
      case 4: 
        return this.securityField;
      case 5: 
        return this.acctField;
      case 6: 
        return this.sharesField;
      case 7: 
        return this.amountField;
      }
    } else if (row == 1) {
      switch (column)
      {
      case 0: 
        return this.showTaxDate ? this.taxDateField : null;
      case 1: 
        return this.checkNumField;
      case 2: 
        return this.memoField;
      case 3: 
        return null;
      case 4: 
        return this.categoryField;
      case 5: 
        return this.feeAcctField;
      case 6: 
        return this.priceField;
      case 7: 
        return this.feeField;
      }
    }
    return null;
  }
  
  /**
   * Returns what the amount field holds now, which can differ from the loaded transaction's saved
   * amount.
   */
  public long getCurrentAmount()
  {
    return this.amountField.getAmount();
  }
  
  /**
   * Null until a transaction has been loaded.
   */
  public CurrencyType getCurrentCurrency()
  {
    if (this.currentTxn == null) {
      return null;
    }
    return this.currentTxn.getAccount().getCurrencyType();
  }
  
  /**
   * Re-reads check-number tags, the tax-date setting and case sensitivity for payee completion,
   * then turns off quick-decimal entry for shares before the superclass applies its own
   * preferences.
   */
  public void preferencesUpdated()
  {
    UserPreferences prefs = this.mdGUI.getPreferences();
    this.checkNumTags = this.rootAcct.getCheckNumTags(this.mdGUI.getStr("deflt_chknum_list"));
    this.showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
    this.caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);
    
    this.sharesField.setAllowQuickDecimal(false);
    super.preferencesUpdated();
  }
  

  /**
   * Builds a snapshot of the stored transaction and compares it with the live fields; true means
   * the user has changed at least one compared value.
   */
  public boolean dataNeedsSaving(AbstractTxn txn)
  {
    InvestFields fields = new InvestFields();
    fields.setFieldStatus(txn);
    return isDifferent(fields);
  }
  
  /**
   * Scans direct sub-accounts in index order and returns the first SecurityAccount. It returns
   * null when there is none, including when there are no sub-accounts, and loadTxn uses the result
   * as the default security.
   */
  public SecurityAccount getSecurityForAccount(Account acct)
  {
    for (int i = 0; i < acct.getSubAccountCount(); i++)
    {
      Account subAcct = acct.getSubAccount(i);
      if ((subAcct instanceof SecurityAccount)) {
        return (SecurityAccount)subAcct;
      }
    }
    return null;
  }
  
  public void loadTxn(AbstractTxn txn)
  {
    // Loading the object that is already current keeps any in-progress edits rather than resetting
    // them.
    if (this.currentTxn == txn) {
      return;
    }
    if (Main.DEBUG) {
      System.err.println("editing investment txn: " + (txn == null ? "null" : (txn instanceof ParentTxn) ? ((ParentTxn)txn).toMultilineString() : txn.toString()));
    }
    try
    {
      // Held until the finally block so that no field assignment below triggers the amount
      // adjuster, even if loading throws.
      this.settingFields = true;
      this.account = txn.getAccount();
      // An account with no sub-accounts cannot hold securities, so its action field starts
      // disabled; the enableField call at the end of this method overrides this.
      this.txnActionField.setEnabled(this.account.getSubAccountCount() <= 0);
      if ((txn instanceof ParentTxn)) {
        this.currentTxn = ((ParentTxn)txn).duplicate();
      } else {
        this.currentTxn = txn;
      }
      ParentTxn ptxn = txn.getParentTxn();
      txn.getAccount().getCurrencyType();
      if (txn != null)
      {
        // Restricts the transfer-account picker to this transaction's account as container and
        // defaults it to the account's default category.
        this.acctSearch.setContainerAccount(txn.getAccount());
      }
      else
      {
        this.acctSearch.setContainerAccount(null);
      }
      this.acctField.setAccountFilter(this.acctSearch, AccountUtil.getDefaultCategoryForAcct(this.account));
      // Security choices are the descendants of this account, excluding the account itself, with
      // the first security sub-account as the default.
      AcctFilter securityFilter = new SecurityAcctSearch(this.account);
      this.securityField.setAccountFilter(securityFilter, getSecurityForAccount(this.account));
      // Category choices are limited to income and expense accounts.
      DefaultAcctSearch categoryFilter = new DefaultAcctSearch();
      categoryFilter.setShowIncomeAccounts(true);
      categoryFilter.setShowExpenseAccounts(true);
      this.categoryField.setAccountFilter(categoryFilter, AccountUtil.getDefaultCategoryForAcct(this.account));
      
      InvestFields fields = new InvestFields();
      fields.setFieldStatus(txn);
      System.err.println(" price: " + fields.price);
      // Populate comes before enabling because enableFieldsBasedOnTxnType reads the action type
      // that populateFields has just selected.
      populateFields(fields);
      enableFieldsBasedOnTxnType();
      

      // The action can be changed only when the transaction is its own parent; for a split, whose
      // parent is another object, the action field is disabled.
      enableField(this.txnActionField, txn == ptxn);
    }
    finally
    {
      this.settingFields = false;
    }
  }
  
  /**
   * An account without sub-accounts can only take BANK, so any other selection is forced back to
   * BANK. For example, an account with zero sub-accounts and a non-BANK action switches to the
   * BANK index before the flags are computed.
   */
  private synchronized void enableFieldsBasedOnTxnType()
  {
    InvestTxnType txnType = getTxnType();
    boolean hasSecurity = (this.account != null) && (this.account.getSubAccountCount() > 0);
    if ((!hasSecurity) && (!InvestTxnType.BANK.equals(txnType)))
    {
      this.txnActionField.setSelectedIndex(getTxnTypeIndex(InvestTxnType.BANK));
      txnType = InvestTxnType.BANK;
    }
    InvestFields fields = new InvestFields();
    fields.setFieldStatus(txnType, this.currentTxn);
    
    // Price and security stay disabled for an account without security sub-accounts, whatever the
    // action type would otherwise allow.
    enableField(this.priceField, hasSecurity ? fields.hasPrice : false);
    enableField(this.securityField, hasSecurity ? fields.hasSecurity : false);
    enableField(this.sharesField, fields.hasShares);
    enableField(this.feeField, fields.hasFee);
    enableField(this.feeAcctField, fields.hasFee);
    enableField(this.categoryField, fields.hasCategory);
    enableField(this.acctField, fields.hasXfrAcct);
    enableField(this.amountField, fields.hasAmount);
    enableField(this.memoField, fields.hasMemo);
  }
  
  private void enableField(TxnEditField field, boolean enabled)
  {
    field.setEnabled(enabled);
  }
  
  /**
   * Linear search over the parallel arrays; returns -1 for a type not in ALL_TXN_TYPES.
   */
  public int getTxnTypeIndex(InvestTxnType txnType)
  {
    for (int i = 0; i < this.txnTypeIDs.length; i++) {
      if (InvestTxnType.ALL_TXN_TYPES[i].equals(txnType)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Relies on the action popup having a valid selection; a selected index of -1 would throw
   * ArrayIndexOutOfBoundsException.
   */
  private InvestTxnType getTxnType()
  {
    return InvestTxnType.ALL_TXN_TYPES[this.txnActionField.getSelectedIndex()];
  }
  
  protected boolean saveTxn(AbstractTxn txn)
  {
    // Only new transactions, which have negative ids, count toward the limit, and only when the
    // program runs in limited mode.
    boolean hasLimit = (txn.getTxnId() < 0L) && (this.mdGUI.getMain().isLimited());
    if (hasLimit)
    {
      int numTxns = this.rootAcct.getIntParameter("newtxncount", 0);
      // The count lives in the root account's "newtxncount" parameter. For example, at 99 the save
      // proceeds and the count becomes 100, and the next new transaction is refused with an error
      // and false.
      if (numTxns >= 100)
      {
        this.mdGUI.showErrorMessage(this.mdGUI.getStr("txn_limit_msg"));
        return false;
      }
      this.rootAcct.setParameter("newtxncount", numTxns + 1);
    }
    AbstractTxn txnToSave = txn;
    InvestTxnType txnType = getTxnType();
    // A parent transaction records the chosen action type on itself; a split is always handled as
    // BANK.
    if ((txn instanceof ParentTxn))
    {
      txnToSave = (ParentTxn)txn;
      TxnUtil.setInvstTxnType((ParentTxn)txn, txnType);
    }
    else
    {
      txnType = InvestTxnType.BANK;
    }
    ParentTxn ptxn = txn.getParentTxn();
    CurrencyType curr = txn.getAccount().getCurrencyType();
    
    ptxn.setDateInt(this.dateField.getDate());
    // Without a separate tax date, the tax date is set equal to the entry date just stored.
    if (this.showTaxDate) {
      ptxn.setTaxDateInt(this.taxDateField.getDate());
    } else {
      ptxn.setTaxDateInt(ptxn.getDateInt());
    }
    // The check number is written only when editing the parent transaction itself.
    if ((txn instanceof ParentTxn)) {
      ptxn.setCheckNumber(this.checkNumField.getText());
    }
    ptxn.setMemo(this.memoField.getText());
    txn.setStatus(this.statusField.getStatus());
    txn.setDescription(this.payeeField.getText());
    
    long amount = this.amountField.getAmount();
    // A split stores the amount in the parent's terms, then reassigns the parent's account and
    // returns before any investment fields are stored. If the new account shares the split
    // account's currency, the amounts are equal. If it shares the parent's old currency, the
    // amount is divided by the split rate; for example, 1000 at rate 2.0 gives 500. Otherwise the
    // amount is converted at the parent's date.
    if ((txn instanceof SplitTxn))
    {
      SplitTxn stxn = (SplitTxn)txn;
      Account newAcct = this.acctField.getSelectedAccount();
      CurrencyType oldCurr = ptxn.getAccount().getCurrencyType();
      CurrencyType newCurr = newAcct.getCurrencyType();
      if (newCurr == curr) {
        stxn.setAmount(amount, 1.0D, amount);
      } else if (newCurr == oldCurr) {
        stxn.setAmount(amount, 1.0D, Math.round(amount / Util.safeRate(stxn.getRate())));
      } else {
        stxn.setAmount(amount, 1.0D, CurrencyUtil.convertValue(amount, curr, newCurr, ptxn.getDateInt()));
      }
      ptxn.setAccount(newAcct);
      return true;
    }
    // Built from the transaction only for the has* flags of the chosen type; the value members are
    // overwritten from the fields below.
    InvestFields fields = new InvestFields();
    fields.setFieldStatus(txnType, txn);
    

    fields.date = this.dateField.getDate();
    fields.taxDate = (this.showTaxDate ? this.taxDateField.getDate() : fields.date);
    fields.security = this.securityField.getSelectedAccount();
    fields.status = this.statusField.getStatus();
    // Shares and fee are stored as zero when the action type does not use them.
    fields.shares = (fields.hasShares ? this.sharesField.getAmount() : 0L);
    // The price field's raw rate is the inverse of the split rate that fields.price holds (as
    // isDifferent compares them).
    fields.price = 1.0D / Util.safeRate(this.priceField.getRawRate());
    System.err.println("rawprice: " + fields.price);
    fields.fee = (fields.hasFee ? this.feeField.getAmount() : 0L);
    fields.amount = this.amountField.getAmount();
    fields.payee = this.payeeField.getText();
    fields.feeAcct = this.feeAcctField.getSelectedAccount();
    fields.category = this.categoryField.getSelectedAccount();
    fields.xfrAcct = this.acctField.getSelectedAccount();
    
    // Writes the assembled values into the parent transaction, which is always the object updated
    // whether a parent or a split was passed in.
    fields.storeFields(ptxn);
    // The security's price is updated only for action types that use both price and security, and
    // only when a security is actually chosen.
    if ((fields.hasPrice) && (fields.hasSecurity) && (fields.security != null))
    {
      long longDate = ptxn.getDate();
      double userPrice = this.priceField.getUserRate();
      CurrencyType secCurr = fields.security.getCurrencyType();
      

      // The price_date tag holds the date of the transaction that last set the current price. The
      // current rate is replaced only when there is no tag or the tag is older, so entering a
      // back-dated trade does not overwrite a newer price.
      if ((secCurr.getTag("price_date") == null) || (
        Long.parseLong(secCurr.getTag("price_date")) < longDate))
      {
        // The security currency stores the inverse of the user price relative to the account
        // currency; safeRate guards the division.
        secCurr.setUserRate(1.0D / Util.safeRate(userPrice), curr);
        secCurr.setTag("price_date", String.valueOf(longDate));
      }
      // Searches snapshots from the highest index down; a new snapshot is added only if none
      // exists for this exact date, so an existing snapshot for that day keeps its value.
      boolean needSnapshot = true;
      int date = ptxn.getDateInt();
      for (int i = secCurr.getSnapshotCount() - 1; i >= 0; i--)
      {
        CurrencyType.Snapshot snap = secCurr.getSnapshot(i);
        if (date == snap.getDateInt())
        {
          needSnapshot = false;
          break;
        }
      }
      if (needSnapshot) {
        secCurr.setSnapshotInt(date, 1.0D / Util.safeRate(userPrice), curr);
      }
    }
    if (Main.DEBUG) {
      System.err.println("saving investment txn: " + ptxn.toMultilineString());
    }
    return true;
  }
  

  /**
   * Payee: an empty prefix gives nothing. Otherwise it returns at most one past transaction in
   * this account matching the prefix, and if there is none, the first address-book entry whose
   * name starts with the prefix (case-sensitive). Check number: returns the first tag starting
   * with the prefix, ignoring case. Any other field gets null.
   */
  public Object[] findAutoCompletions(JTextComponent field, String prefix)
  {
    if (field == this.payeeField.getTextField())
    {
      if (prefix.length() < 1) {
        return null;
      }
      if (this.account == null) {
        return null;
      }
      ParentTxn[] matches = this.account.getRootAccount().getTransactionSet().matchPayee(this.account, prefix, this.caseSensitiveAutoCompletion, 1);
      if ((matches != null) && (matches.length > 0)) {
        return matches;
      }
      int sizeOfBook = this.addressBook.getSize();
      for (int count = 0; count < sizeOfBook; count++)
      {
        AddressBook.AddressEntry entry = this.addressBook.getEntry(count);
        if (entry.getName().startsWith(prefix)) {
          return new AddressBook.AddressEntry[] { entry };
        }
      }
      return null;
    }
    if (field == this.checkNumField.getTextField())
    {
      prefix = prefix.toUpperCase();
      for (int i = 0; i < this.checkNumTags.length; i++) {
        if (this.checkNumTags[i].toUpperCase().startsWith(prefix)) {
          return new Object[] { this.checkNumTags[i] };
        }
      }
    }
    return null;
  }
  
  /**
   * Text shown for a completion object: a transaction's description, an address entry's name, a
   * string as is, and String.valueOf for anything else, including null.
   */
  public String getTextForObject(JTextComponent field, Object obj)
  {
    if ((obj instanceof AbstractTxn)) {
      return ((AbstractTxn)obj).getDescription();
    }
    if ((obj instanceof AddressBook.AddressEntry)) {
      return ((AddressBook.AddressEntry)obj).getName();
    }
    if ((obj instanceof String)) {
      return (String)obj;
    }
    return String.valueOf(obj);
  }
  

  public void focusGained(FocusEvent evt) {}
  

  public void focusLost(FocusEvent evt)
  {
    if (evt.getSource() == this.payeeField.getTextField())
    {
      // A popup selection takes priority over the completer's inline match; either way, only a
      // ParentTxn is used to fill the editor.
      Object selObj = this.payeeField.getSelectedItem();
      if (selObj != null)
      {
        if ((selObj instanceof ParentTxn)) {
          fillEditorFromAutoCompletion((ParentTxn)selObj);
        } else {
          System.err.println("Unidentified object selected in payee popup: " + selObj);
        }
        return;
      }
      selObj = this.payeeCompleter.getMatch();
      if (selObj == null) {
        return;
      }
      this.payeeField.setSelectedItem(selObj);
      if ((selObj instanceof ParentTxn)) {
        fillEditorFromAutoCompletion((ParentTxn)selObj);
      }
    }
    else if (evt.getSource() == this.dateField.getComponent())
    {
      // Only for a new transaction, one with a negative id, does leaving the date field copy the
      // date into the tax date; an existing transaction keeps its stored tax date.
      if ((this.currentTxn != null) && (this.currentTxn.getTxnId() < 0L)) {
        this.taxDateField.setDate(this.dateField.getDate());
      } else {
        this.dateField.getDate();
      }
    }
    else if (evt.getSource() == this.taxDateField.getComponent()) {
      this.taxDateField.getDate();
    }
    else if (evt.getSource() == this.checkNumField.getTextField())
    {
      Object match = this.checkNumCompleter.getMatch();
      if (match != null)
      {
        String matchStr = String.valueOf(match);
        // The text is replaced only when it already equals the match ignoring case, which
        // normalizes the letter case to the tag's spelling. For example, typed "abc" becomes "ABC"
        // when that is the tag.
        if (matchStr.equalsIgnoreCase(this.checkNumField.getText())) {
          this.checkNumField.setText(matchStr);
        }
      }
      this.checkNumField.hidePopup();
    }
  }
  
  public void fillEditorFromAutoCompletion(ParentTxn fillTxn) {}
  
  /**
   * Wraps the localized print marker in braces; the leading char concatenates with the String into
   * a String.
   */
  String getToBePrintedTag()
  {
    return '{' + this.mdGUI.getStr("chknum_print") + '}';
  }
  
  /**
   * Supplies the payee popup from past transactions and address-book entries matching the text
   * typed so far.
   */
  private class PayeePopupSpec
    extends PopupEntrySpec
  {
    PayeePopupSpec(PelnoviaGUI mdGUI)
    {
      super(mdGUI);
    }
    
    public Iterator getPopupElements(TxnTextField field)
    {
      JTextField textField = field.getTextField();
      String text = textField.getText();
      // Only the text before the caret is matched when the caret is past position 0; with the
      // caret at 0 the whole text is used.
      int caretPos = textField.getSelectionStart();
      if (caretPos > 0) {
        text = text.substring(0, caretPos);
      }
      ArrayList elements = findRelevantPopupEntries(text);
      if (elements == null) {
        return null;
      }
      return elements.iterator();
    }
    
    /**
     * Returns up to 10 past transactions matched case-insensitively, skipping null slots, followed
     * by every address-book entry whose name contains the text anywhere, ignoring case. Nothing is
     * de-duplicated, and null means no match at all.
     */
    public ArrayList findRelevantPopupEntries(String currentText)
    {
      if (RegInvestTxnEditor.this.account == null) {
        return null;
      }
      ParentTxn[] matches = RegInvestTxnEditor.this.rootAcct.getTransactionSet().matchPayee(RegInvestTxnEditor.this.account, currentText, false, 10);
      

      ArrayList matchList = new ArrayList();
      for (int i = 0; (matches != null) && (i < matches.length); i++) {
        if (matches[i] != null) {
          matchList.add(matches[i]);
        }
      }
      String currentTextLower = currentText.toLowerCase();
      int sizeOfBook = RegInvestTxnEditor.this.addressBook.getSize();
      for (int count = 0; count < sizeOfBook; count++)
      {
        AddressBook.AddressEntry entry = RegInvestTxnEditor.this.addressBook.getEntry(count);
        if (entry.getName().toLowerCase().indexOf(currentTextLower) >= 0) {
          matchList.add(entry);
        }
      }
      if (matchList.size() <= 0) {
        return null;
      }
      return matchList;
    }
  }
  
  private class CheckNumPopupSpec
    extends PopupEntrySpec
  {
    CheckNumPopupSpec(PelnoviaGUI mdGUI)
    {
      super(mdGUI);
    }
    
    /**
     * Lists every check-number tag, whatever has been typed.
     */
    public Iterator getPopupElements(TxnTextField field)
    {
      return Arrays.asList(RegInvestTxnEditor.this.checkNumTags).iterator();
    }
  }
  
  public class SecurityAcctSearch
    implements AcctFilter
  {
    private Account parentAcct;
    
    public SecurityAcctSearch(Account acct)
    {
      this.parentAcct = acct;
    }
    

    /**
     * Accepts strict descendants of the parent account: null and the parent account itself are
     * rejected.
     */
    public boolean matches(Account acct)
    {
      if (acct == null) {
        return false;
      }
      return (acct != this.parentAcct) && (acct.isDescendantOf(this.parentAcct));
    }
    
    public String format(Account acct)
    {
      return acct.getAccountName();
    }
  }
  
  /**
   * Compares the live fields with a stored snapshot in a fixed order and returns at the first
   * difference. Shares, security, price, category, transfer account and fee are compared only when
   * the snapshot's type uses them, and the transaction type is compared by reference.
   */
  synchronized boolean isDifferent(InvestFields fields)
  {
    if (getTxnType() != fields.txnType)
    {
      if (Main.DEBUG) {
        System.err.println("txn type changed to " + getTxnType());
      }
      return true;
    }
    if (this.dateField.getDate() != fields.date)
    {
      if (Main.DEBUG) {
        System.err.println("txn date changed to " + this.dateField.getDate());
      }
      return true;
    }
    if (this.taxDateField.getDate() != fields.taxDate)
    {
      if (Main.DEBUG) {
        System.err.println("txn tax date changed to " + this.taxDateField.getDate());
      }
      return true;
    }
    if (!this.checkNumField.getText().equals(fields.checkNum))
    {
      if (Main.DEBUG) {
        System.err.println("txn check# changed to " + this.checkNumField.getText());
      }
      return true;
    }
    if (!this.payeeField.getText().equals(fields.payee))
    {
      if (Main.DEBUG) {
        System.err.println("txn payee changed to " + this.payeeField.getText());
      }
      return true;
    }
    if (!this.memoField.getText().equals(fields.memo))
    {
      if (Main.DEBUG) {
        System.err.println("txn memo changed to " + this.memoField.getText());
      }
      return true;
    }
    if (this.statusField.getStatus() != fields.status)
    {
      if (Main.DEBUG) {
        System.err.println("txn status changed to " + this.statusField.getStatus());
      }
      return true;
    }
    if (this.amountField.getAmount() != fields.amount)
    {
      if (Main.DEBUG) {
        System.err.println("txn amt changed to " + this.amountField.getAmount());
      }
      return true;
    }
    if ((fields.hasShares) && (this.sharesField.getAmount() != fields.shares))
    {
      if (Main.DEBUG) {
        System.err.println("txn shares changed to " + this.sharesField.getAmount());
      }
      return true;
    }
    if ((fields.hasSecurity) && (this.securityField.getSelectedAccount() != fields.security))
    {
      if (Main.DEBUG) {
        System.err.println("txn security changed to " + this.securityField.getSelectedAccount());
      }
      return true;
    }
    // The field holds a raw rate that is the inverse of the stored price, so it is inverted before
    // comparing; a raw rate of 0 is kept as 0 rather than divided.
    double fieldPrice = this.priceField.getRawRate();
    if (fieldPrice != 0.0D) {
      fieldPrice = 1.0D / fieldPrice;
    }
    if ((fields.hasPrice) && (fieldPrice != fields.price))
    {
      // Prices that differ only beyond six decimals count as equal. For example, 0.2000000001 and
      // 0.2 both round to 200000.
      long priceLong = Math.round(fieldPrice * 1000000.0D);
      long oldPriceLong = Math.round(fields.price * 1000000.0D);
      if (priceLong != oldPriceLong)
      {
        if (Main.DEBUG) {
          System.err.println("txn price changed to " + fieldPrice);
        }
        return true;
      }
    }
    if ((fields.hasCategory) && (fields.category != this.categoryField.getSelectedAccount()))
    {
      if (Main.DEBUG) {
        System.err.println("txn category changed to " + this.categoryField.getSelectedAccount());
      }
      return true;
    }
    if ((fields.hasXfrAcct) && (fields.xfrAcct != this.acctField.getSelectedAccount()))
    {
      if (Main.DEBUG) {
        System.err.println("txn xfr changed to '" + this.acctField.getSelectedAccount() + "' from '" + fields.xfrAcct + "'");
      }
      return true;
    }
    if ((fields.hasFee) && (fields.fee != this.feeField.getAmount()))
    {
      if (Main.DEBUG) {
        System.err.println("txn fee changed to " + this.feeField.getAmount());
      }
      return true;
    }
    // The fee account counts as a change only when the stored fee is non-zero.
    if ((fields.hasFee) && (fields.fee != 0L) && (fields.feeAcct != this.feeAcctField.getSelectedAccount()))
    {
      if (Main.DEBUG) {
        System.err.println("txn fee acct changed to " + this.feeAcctField.getSelectedAccount());
      }
      return true;
    }
    return false;
  }
  
  /**
   * With a stored security, the security, price and shares are set in the security's currency.
   * Without one, the current security selection is kept and only the price currencies are
   * adjusted, falling back to a price of 1.0 when no security currency exists. Category and
   * transfer account keep the current selection when nothing is stored, and use the account's
   * default category when the picker is also empty.
   */
  synchronized void populateFields(InvestFields fields)
  {
    this.txnActionField.setSelectedIndex(getTxnTypeIndex(fields.txnType));
    this.dateField.setDate(fields.date);
    this.taxDateField.setDate(fields.taxDate);
    this.checkNumField.setText(fields.checkNum);
    this.payeeField.setText(fields.payee);
    this.memoField.setText(fields.memo);
    this.statusField.setStatus(fields.status);
    this.amountField.setAmount(fields.curr, fields.amount);
    if (fields.security != null)
    {
      this.securityField.setSelectedAccount(fields.security);
      this.priceField.setRawRate(fields.price, fields.curr, fields.secCurr);
      this.sharesField.setAmount(fields.secCurr, fields.shares);
    }
    else
    {
      Account sec = this.securityField.getSelectedAccount();
      CurrencyType secCurr = sec != null ? sec.getCurrencyType() : null;
      if (secCurr != null) {
        this.priceField.setCurrencies(fields.curr, secCurr);
      } else {
        this.priceField.setUserRate(1.0D, fields.curr, secCurr);
      }
    }
    if (fields.feeAcct != null)
    {
      this.feeField.setAmount(fields.curr, fields.fee);
      this.feeAcctField.setSelectedAccount(fields.feeAcct);
    }
    else
    {
      // With no stored fee account, the fee picker defaults to the account's default category and
      // the fee is reset to zero.
      this.feeAcctField.setSelectedAccount(AccountUtil.getDefaultCategoryForAcct(this.account));
      this.feeField.setAmount(fields.curr, 0L);
    }
    if (fields.category != null) {
      this.categoryField.setSelectedAccount(fields.category);
    } else if (this.categoryField.getSelectedAccount() == null) {
      this.categoryField.setSelectedAccount(AccountUtil.getDefaultCategoryForAcct(this.account));
    }
    if (fields.xfrAcct != null) {
      this.acctField.setSelectedAccount(fields.xfrAcct);
    } else if (this.acctField.getSelectedAccount() == null) {
      this.acctField.setSelectedAccount(AccountUtil.getDefaultCategoryForAcct(this.account));
    }
  }
  
  /**
   * Shows each action in the popup as its label, a hyphen and its long description. A value
   * matching label i, ignoring case, gets the long text of ALL_TXN_TYPES[i], and an unmatched
   * value is shown unchanged.
   */
  public class InvestActionRenderer
    extends DefaultListCellRenderer
  {
    public InvestActionRenderer() {}
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      String strVal = String.valueOf(value);
      Object newval = value;
      for (int i = 0; i < RegInvestTxnEditor.this.txnTypeIDs.length; i++) {
        if (strVal.equalsIgnoreCase(RegInvestTxnEditor.this.txnTypeIDs[i]))
        {
          newval = strVal + " - " + RegInvestTxnEditor.this.mdGUI.getStr(InvestTxnType.ALL_TXN_TYPES[i].getLongResourceKey());
          break;
        }
      }
      return super.getListCellRendererComponent(list, newval, index, isSelected, cellHasFocus);
    }
  }
}
