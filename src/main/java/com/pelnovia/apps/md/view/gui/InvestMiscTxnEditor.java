/*
 * Edits a miscellaneous income or expense investment transaction: one amount posted to an income
 * or expense account, plus a zero-amount split on the chosen security. setIncome switches the
 * chooser between income and expense accounts. It also sets the sign commitEdits gives the amount
 * and the key saveEdits uses. Each chooser event runs incExpAcctSelected, which caches the account
 * in incExpAcct and sets whether the amount and rate editors are enabled. populateFields loads the
 * working transaction's income or expense split into the controls, commitEdits writes them into
 * the original transaction, and saveEdits/setEdits carry the values through a StreamTable.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.util.StreamTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class InvestMiscTxnEditor extends InvestTxnEditor implements ItemListener {

  /**
   * Defaults to income, which matches the constructor showing only income accounts.
   */
  private boolean income = true;
  /**
   * commitEdits reads this cached account rather than the chooser, so it is only as current as the
   * last incExpAcctSelected call.
   */
  private Account incExpAcct = null;
  private JLabel amountLabel;
  private JLabel accountLabel;
  private JCurrencyField amountField;
  private RateEditor incExpRateField;
  private AccountChoice incExpAcctChoice;
 
  private CurrencyTable currTable;
  
  private RootAccount rootAccount;
  
  private PelnoviaGUI mdGUI;
  private char dec; //the decimal separator char

  public InvestMiscTxnEditor(PelnoviaGUI mdGUI, InvestmentAccount investAccount) {
    super(mdGUI,investAccount);
    this.mdGUI=mdGUI;
    UserPreferences prefs=mdGUI.getMain().getPreferences();
    this.dec=prefs.getDecimalChar();
    char groupChar=(dec==',')?'.':',';

    this.rootAccount=investAccount.getRootAccount();
    this.currTable=rootAccount.getCurrencyTable();
  
    amountLabel = new JLabel(" ", SwingConstants.RIGHT);
    accountLabel = new JLabel(" ", SwingConstants.RIGHT);
    incExpAcctChoice = new AccountChoice(rootAccount,mdGUI);
    incExpAcctChoice.setShowIncomeAccounts(true);
    incExpAcctChoice.setCompactMode(true);
    incExpRateField = new RateEditor(mdGUI.getMain(),rootAccount.getCurrencyTable());

    amountField = new JCurrencyField(investAccount.getCurrencyType(),rootAccount.getCurrencyTable(),dec,groupChar);
    amountField.updatePreferences(mdGUI.getPreferences());

    newColumn();
    addField("sec_amount",amountField);
    addField("sec_account",incExpAcctChoice);
    addField(null,incExpRateField);

    // The listener is attached before the explicit incExpAcctSelected call, which sets the initial
    // enabled state and rate.
    incExpAcctChoice.addItemListener(this);
    setLabels();
    incExpAcctSelected();
   }
  
  /**
   * The other account kind is hidden first, then the wanted kind is shown.
   */
  public void setIncome(boolean newIncome) {
    income=newIncome;
    if(income) {
      incExpAcctChoice.setShowExpenseAccounts(false);
      incExpAcctChoice.setShowIncomeAccounts(true);
    } else {
      incExpAcctChoice.setShowIncomeAccounts(false);
      incExpAcctChoice.setShowExpenseAccounts(true);
    }
  }

  /**
   * Every item event re-runs the handler, whatever its source.
   */
  public void itemStateChanged(ItemEvent evt) {
    incExpAcctSelected();
  }
  
  /**
   * Only a transaction that has not been stored yet (txn id below 0) enables the amount field and
   * reaches super.securitySelected. Every other case returns early without calling the superclass.
   */
  protected void securitySelected() {
	if (securityChoice==null){return;}
	Account secAcct=securityChoice.getSelectedAccount();
	if (secAcct==null){return;}
	// only for transactions that have not been stored yet
	if (origTxn==null){return;}
	if (origTxn.getTxnId()>=0){return;}
	amountField.setEnabled(true);
	super.securitySelected();
   }  
  
  private void incExpAcctSelected() {
    incExpAcct = incExpAcctChoice.getSelectedAccount();

    if (incExpAcct == null) {
      amountField.setEnabled(false);
      incExpRateField.setEnabled(false);
      
    } else {
      amountField.setEnabled(true);
      CurrencyType investCurr = investAccount.getCurrencyType();
      CurrencyType incExpCurr = incExpAcct.getCurrencyType();

      // Currencies are compared by identity. Any other case, including an unknown currency, pins
      // the rate to investCurr→investCurr = 1.0 and disables the rate editor.
      if (investCurr != incExpCurr && investCurr != null && incExpCurr != null) {
        double oldValue = incExpRateField.getValue();
        long date = dateField.getDate().getTime();
        double newValue = currTable.getUserRate(investCurr,incExpCurr,date);
        incExpRateField.setValue(investCurr,incExpCurr,newValue);
        incExpRateField.setEnabled(true);

      } else {
        incExpRateField.setValue(investCurr,investCurr,1.0);
        incExpRateField.setEnabled(false);
      }
    }
  }


  public void goneAway() {
    incExpAcctChoice.goneAway();
    super.goneAway();
  }

  protected void setLabels() {
    super.setLabels();
    if(amountLabel!=null) {
      amountLabel.setText(mdGUI.getStr("sec_amount"));
    }
    if(accountLabel!=null) {
      accountLabel.setText(mdGUI.getStr("sec_account"));
    }
  }
  
  /**
   * The income split is preferred, with the expense split as fallback. The amount is shown without
   * its sign, because the income/expense choice comes from setIncome and not from the split.
   */
  protected void populateFields() {
    Account fromAccount=workingTxn.getAccount();
    SplitTxn stockTxn=TxnUtil.getSecurityPart(workingTxn);
    SplitTxn otherTxn=TxnUtil.getIncomePart(workingTxn);
    if(otherTxn==null) {
      otherTxn=TxnUtil.getExpensePart(workingTxn);
    }
    Account stockAcct=null;
    if(stockTxn!=null) {
      stockAcct=stockTxn.getAccount();
    }
    if(stockAcct==null) {
      stockAcct=getSelectedSecurity();
    }
    if(otherTxn==null) {
      incExpAcctChoice.selectDefaultItem();
      incExpAcctSelected();
      amountField.setValue(0L);
    } else {
      incExpAcctChoice.setSelectedAccountItem(otherTxn.getAccount());
      incExpAcctSelected();
      amountField.setValue(Math.abs(otherTxn.getValue()));
    }
  }

  public void commitEdits() {
    Account securityAccount=securityChoice.getSelectedAccount();
    // A missing security shows an error and returns before origTxn is touched.
    if(securityAccount==null) {
	  mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
	  return;
   }  
    if(incExpAcct==null) {
      // no income or expense account: stop before any change, so the editor stays open
      throw new NullPointerException();
    }
    // This local shadows the investAccount field with the account of origTxn.
    Account investAccount=origTxn.getAccount();

    String txnType="xfrtp_miscincexp"; 
    SplitTxn stockTxn=TxnUtil.getSecurityPart(origTxn);
    SplitTxn otherTxn=TxnUtil.getIncomePart(origTxn);
    if(otherTxn==null) {
      otherTxn=TxnUtil.getExpensePart(origTxn);
    }
    if(stockTxn==null) {
      stockTxn=new SplitTxn(origTxn,0L,1.0,securityAccount,"",-1L,AbstractTxn.STATUS_UNRECONCILED);
      origTxn.addSplit(stockTxn);
    }
    if(otherTxn==null) {
      otherTxn=new SplitTxn(origTxn,0L,1.0,incExpAcct,"",-1L,AbstractTxn.STATUS_UNRECONCILED);
      origTxn.addSplit(otherTxn);
    }
    otherTxn.setAccount(incExpAcct);
    CurrencyType incExpCurr=incExpAcct.getCurrencyType();
    double rate=currTable.getRawRate(incExpCurr,investAccount.getCurrencyType(),incExpRateField.getValue());
    if(investAccount.getCurrencyType()==incExpCurr) {
      rate=1.0;
    }
    // Expenses are stored negative. With rate 1.25, income 1000 gives incExpVal = round(1000/1.25)
    // = 800, while expense 1000 gives amount -1000 and incExpVal -800. getAdjustedRate then gets
    // that rounded pair with the rate.
    long amount=(income)?amountField.getValue():(-1L)*amountField.getValue();
    long incExpVal=Math.round(amount/rate);
    rate=Util.getAdjustedRate(incExpVal,amount,rate);
    // Each commit overwrites the parent's memo with the security's name.
    otherTxn.getParentTxn().setMemo(securityAccount.getAccountName());
    otherTxn.setParentAmount(rate,amount);

    stockTxn.setAccount(securityAccount);
    // The security split gets a zero amount at its own currency's raw rate.
    stockTxn.setParentAmount(stockTxn.getAccount().getCurrencyType().getRawRate(),0L);
    
    // Unlike the dividend editor, the description is built from the signed amount.
    String desc=getDescriptionForTxn(amount,txnType);
    origTxn.setTransferType(txnType);
    if(otherTxn!=null && otherTxn.getDescription().trim().length()<=0) {
      otherTxn.setDescription(desc);
    }
    if(stockTxn!=null && stockTxn.getDescription().trim().length()<=0) {
      stockTxn.setDescription(desc);
    }
    if(origTxn.getDescription().trim().length()<=0) {
      origTxn.setDescription(desc);
    }
    // The split is registered through setIncomePart even when it is an expense split.
    TxnUtil.setSecurityPart(stockTxn);
    TxnUtil.setIncomePart(otherTxn);
    super.commitEdits();
   }


  /**
   * The amount is saved under "dividend" here too. The account is saved as "inc_acct" or
   * "exp_acct" according to the current income flag.
   */
  public StreamTable saveEdits() {
    StreamTable st = new StreamTable();
    if(dateField.getDate() != null) {
      st.put("intdate", dateField.getDateInt());
    }
    if(prefs.getBoolSetting("gen.separate_tax_date", false) && taxDateField.getDate()!=null) {
        st.put("inttax_date", taxDateField.getDateInt());
    }
    if(getSelectedSecurity()!=null) {
      st.put("security",getSelectedSecurity().getAccountNum());
    }
    st.put("dividend", amountField.getValue());
    if(incExpAcctChoice.getSelectedAccount() != null) {
      if(income) {
        st.put("inc_acct", incExpAcctChoice.getSelectedAccount().getAccountNum());
      } else {
        st.put("exp_acct", incExpAcctChoice.getSelectedAccount().getAccountNum());
      }
    }
    return st;
  }
  
  /**
   * Either account key loads the same chooser; the income flag is not changed by which key was
   * saved.
   */
  public void setEdits(StreamTable st) {
    if(st == null) {
      return;
    }
    Enumeration e = st.keys();
    while(e.hasMoreElements()) {
      Object obj = e.nextElement();
      if(obj.equals("security")) {
        securityChoice.setSelectedAccountItem(rootAccount.getAccountById(st.getInt(obj,0)));
      }
      if(obj.equals("dividend")){
        amountField.setValue(st.getLong("dividend",0L));
      }
      if(obj.equals("intdate")) {
        dateField.setDateInt(st.getInt("intdate",0));
      }
      if(obj.equals("inttax_date") && prefs.getBoolSetting("gen.separate_tax_date", false)) {
        taxDateField.setDateInt(st.getInt("inttax_date",0));
      }
      if(obj.equals("inc_acct") || obj.equals("exp_acct")) {
        incExpAcctChoice.setSelectedAccountItem(rootAccount.getAccountById(st.getInt(obj,0)));
      }
      
    }
  }
}
