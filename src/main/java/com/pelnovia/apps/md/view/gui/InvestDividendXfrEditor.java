/*
 * Edits an investment transaction that books a dividend to an income account and moves the same
 * amount out to a transfer account, with a zero-amount split that ties it to a security. The
 * constructor lays out a transfer-account chooser with its rate editor, then a second column with
 * the amount, the income-account chooser and that chooser's rate editor. Item events from either
 * chooser re-run the matching selection handler. Each handler loads a date-based user rate and
 * enables its rate editor only when the two currencies are both known and differ. populateFields
 * copies the working transaction's splits into these controls, commitEdits writes them back into
 * the original transaction, and saveEdits/setEdits carry the values through a string-keyed
 * StreamTable.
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

public class InvestDividendXfrEditor extends InvestTxnEditor implements ItemListener {
  private JLabel amountLabel;
  private JCurrencyField amountField;
  private AccountChoice dividendAcctChoice;
  private RateEditor rateField;
  
  private JLabel xfrAcctLabel;
  private JLabel xfrLabel;
  private RateEditor xfrRateField;
  private AccountChoice xfrAcctChoice;
  private CurrencyTable currTable= null;

  private char dec; //the decimal separator char

  public InvestDividendXfrEditor(PelnoviaGUI mdGUI, InvestmentAccount investAccount) {
    super(mdGUI,investAccount);
    UserPreferences prefs=mdGUI.getMain().getPreferences();
    this.dec=prefs.getDecimalChar();
    // The group separator is whichever of '.' and ',' the decimal separator is not: a decimal ','
    // gives '.', and any other decimal char gives ','.
    char groupChar=(dec==',')?'.':',';

    RootAccount rootAccount=investAccount.getRootAccount();
    this.currTable=rootAccount.getCurrencyTable();
    amountLabel = new JLabel(" ", SwingConstants.RIGHT);
    dividendAcctChoice = new AccountChoice(rootAccount,mdGUI);
    dividendAcctChoice.setShowIncomeAccounts(true);
    dividendAcctChoice.setCompactMode(true);
    amountField = new JCurrencyField(investAccount.getCurrencyType(),rootAccount.getCurrencyTable(),dec,groupChar);
    amountField.updatePreferences(mdGUI.getPreferences());
    rateField = new RateEditor(mdGUI.getMain(),rootAccount.getCurrencyTable());
    
    xfrLabel = new JLabel(" ", SwingConstants.RIGHT);
    xfrAcctChoice = new AccountChoice(rootAccount,mdGUI);
    xfrAcctChoice.setContainerAccount(investAccount);
    xfrAcctChoice.setShowBankAccounts(true);
    xfrAcctChoice.setShowInvestAccounts(true);
    xfrAcctChoice.setShowIncomeAccounts(true);
    xfrAcctChoice.setShowExpenseAccounts(true);
    xfrAcctChoice.setCompactMode(true);

    // The default is selected before this editor is registered as a listener, so no event reaches
    // it here; the explicit xfrAcctSelected call below sets the rate editor's initial state
    // instead.
    xfrAcctChoice.selectDefaultAccount();
    xfrRateField = new RateEditor(mdGUI.getMain(),rootAccount.getCurrencyTable());
    
    int y=0;
    addField("sec_xfr_acct",xfrAcctChoice);
    addField(null,xfrRateField);
    newColumn();
    addField("sec_amount",amountField);
    addField(null,dividendAcctChoice);
    addField(null,rateField);
    setLabels();
    
    // Listeners are attached only after all fields exist, and each handler is then run once so
    // both rate editors match the initial selections.
    xfrAcctChoice.addItemListener(this);
    xfrAcctSelected();
    dividendAcctChoice.addItemListener(this);
    dividendAcctSelected();
   }
  
  
  /**
   * Sources are compared with each chooser's model, so only events whose source is that model
   * object are handled; events from any other source are ignored.
   */
  public void itemStateChanged(ItemEvent evt) {
    Object src = evt.getSource();
    if(src==xfrAcctChoice.getModel()) {
      xfrAcctSelected();
    } else if(src==dividendAcctChoice.getModel()) {
      dividendAcctSelected();
    }
  }
  
  /**
   * Currencies are compared by identity. With no account or a matching currency the rate editor is
   * disabled but keeps its old value, unlike dividendAcctSelected, which resets it to 1.0. Reading
   * dateField.getDate() needs a date to be set.
   */
  private void xfrAcctSelected() {
    Account xfrAcct = xfrAcctChoice.getSelectedAccount();

    if (xfrAcct == null) {
      xfrRateField.setEnabled(false);
    } else {
      CurrencyType investCurr = investAccount.getCurrencyType();
      CurrencyType xfrCurr = xfrAcct.getCurrencyType();

      if (investCurr != xfrCurr && investCurr != null && xfrCurr != null) {
        double oldValue = xfrRateField.getValue();
        long date = dateField.getDate().getTime();
        double newValue = currTable.getUserRate(investCurr, xfrCurr, date);
        xfrRateField.setValue(investCurr, xfrCurr, newValue);
        xfrRateField.setEnabled(true);

      } else {
        xfrRateField.setEnabled(false);
      }
    }
  }
  
  /**
   * The amount field is enabled only while an income account is chosen. In the same-currency case
   * the rate is pinned at 1.0, e.g. investCurr X with divCurr X gives rate X→X = 1.0, disabled.
   */
  private void dividendAcctSelected() {
    Account dividendAcct = dividendAcctChoice.getSelectedAccount();

    if (dividendAcct == null) {
      amountField.setEnabled(false);
      rateField.setEnabled(false);
    } else {
      CurrencyType investCurr = investAccount.getCurrencyType();
      CurrencyType divCurr = dividendAcct.getCurrencyType();

      if (investCurr != divCurr && investCurr != null && divCurr != null) {
        double oldValue = rateField.getValue();
        long date = dateField.getDate().getTime();
        double newValue = currTable.getUserRate(investCurr, divCurr, date);
        rateField.setValue(investCurr, divCurr, newValue);
        rateField.setEnabled(true);

      } else {
        rateField.setValue(investCurr, investCurr, 1.0);
        rateField.setEnabled(false);
      }

      amountField.setEnabled(true);
    }
  }

  public void goneAway() {
    xfrAcctChoice.goneAway();
    dividendAcctChoice.goneAway();
    super.goneAway();
  }

  /**
   * The null checks keep this from failing if it runs before the labels have been created.
   */
  protected void setLabels() {
    super.setLabels();
    if(amountLabel!=null) {
      amountLabel.setText(mdGUI.getStr("sec_amount"));
    }
    if(xfrLabel!=null) {
      xfrLabel.setText(mdGUI.getStr("sec_xfr_to"));
    }
  }


  /**
   * The splits are found by role through TxnUtil. A missing transfer split or transfer account
   * falls back to the default rate for whatever account the chooser already shows.
   */
  protected void populateFields() {
    Account fromAccount = workingTxn.getAccount();
    SplitTxn stockTxn=TxnUtil.getSecurityPart(workingTxn);
    SplitTxn divTxn=TxnUtil.getIncomePart(workingTxn);
    SplitTxn xfrTxn=TxnUtil.getXfrPart(workingTxn);
    Account stockAcct=null;
    if(stockTxn!=null) {
      stockAcct=stockTxn.getAccount();
    }
    if(stockAcct==null) {
      stockAcct=getSelectedSecurity();
    }
    if(xfrTxn!=null) {
      Account xfrAccount=xfrTxn.getAccount();
      if(xfrAccount!=null) {
        xfrAcctChoice.setSelectedAccountItem(xfrAccount);
        xfrAcctSelected();
        CurrencyType investCurr=investAccount.getCurrencyType();
        CurrencyType xfrCurr=xfrAccount.getCurrencyType();
        // This overrides the date-based rate that xfrAcctSelected just loaded with one derived
        // from the rate stored on the transfer split.
        double rate = currTable.getUserRate(investCurr,xfrCurr, xfrTxn.getRate());
        xfrRateField.setValue(investCurr,xfrCurr,rate);
      } else {
        setDefaultXfrRate();
      }
    } else {
      setDefaultXfrRate();
    }
    if(divTxn==null) {
      dividendAcctChoice.selectDefaultItem();
      dividendAcctSelected();
    } else {
      dividendAcctChoice.setSelectedAccountItem(divTxn.getAccount());
      dividendAcctSelected();
      // The amount shown is the income split's parent-side amount, in the investment account's
      // terms.
      amountField.setValue(divTxn.getParentAmount());
    }
    // The amount field takes the currency of the working transaction's account, whichever branch
    // ran above.
    amountField.setCurrencyType(fromAccount.getCurrencyType());
  }
  
  /**
   * This uses the two-argument getUserRate, with no date. When no transfer account is selected it
   * leaves the rate editor untouched.
   */
  private void setDefaultXfrRate() {
    Account xfrAccount=xfrAcctChoice.getSelectedAccount();
    CurrencyType investCurr=investAccount.getCurrencyType();
    if(xfrAccount!=null) { //just to be extra safe
      double rate=currTable.getUserRate(investCurr,xfrAccount.getCurrencyType());
      xfrRateField.setValue(investCurr,xfrAccount.getCurrencyType(),rate);
    }
  }

  public void commitEdits() {
    Account securityAccount=securityChoice.getSelectedAccount();
    // This local shadows the investAccount field; everything below uses the account of origTxn.
    Account investAccount=origTxn.getAccount();

    SplitTxn stockTxn=TxnUtil.getSecurityPart(origTxn);
    SplitTxn xfrTxn=TxnUtil.getXfrPart(origTxn);
    SplitTxn divTxn=TxnUtil.getIncomePart(origTxn);
    // The security split is added before the chooser checks, so an empty chooser throws after that
    // split is already on origTxn.
    if(stockTxn==null) {
      stockTxn=new SplitTxn(origTxn,0L,1.0,securityAccount,"",-1L,AbstractTxn.STATUS_UNRECONCILED);
      origTxn.addSplit(stockTxn);
    }
    
    Account divAcct=dividendAcctChoice.getSelectedAccount();
    if(divAcct==null) {
      throw new NullPointerException();
    }
    if(divTxn==null) {
      divTxn=new SplitTxn(origTxn,0L,1.0,divAcct,"",-1L,AbstractTxn.STATUS_UNRECONCILED);
      origTxn.addSplit(divTxn);
    }
    CurrencyType otherCurrency=divAcct.getCurrencyType();
    double rate=rateField.getValue();
    // A zero rate is replaced so that zero never reaches getRawRate or the income split.
    if(rate==0.0) {
      rate=.0001;
    }
    rate = currTable.getRawRate(otherCurrency,investAccount.getCurrencyType(),rate);
    // Matching currencies force 1.0, whatever the rate field holds.
    if(otherCurrency==investAccount.getCurrencyType()) {
      rate=1.0;
    }
    long divAmt=amountField.getValue();
    divTxn.setAccount(divAcct);
    divTxn.setParentAmount(rate,divAmt);
    
    Account xfrAcct=xfrAcctChoice.getSelectedAccount();
    if(xfrAcct==null) {
      throw new NullPointerException();
    }
    if(xfrTxn==null) {
      xfrTxn=new SplitTxn(origTxn,0L,1.0,xfrAcct,"",-1L,AbstractTxn.STATUS_UNRECONCILED);
      origTxn.addSplit(xfrTxn);
    }
 
    stockTxn.setAccount(securityAccount);
    stockTxn.setParentAmount(0.0,0L);
    
    xfrTxn.setAccount(xfrAcct);
    double xfrRate=1.0;
   
    if(investAccount.getCurrencyType()!=xfrAcct.getCurrencyType()) { 
      xfrRate=currTable.getRawRate(xfrAcct.getCurrencyType(),investAccount.getCurrencyType(),xfrRateField.getValue());
      // divAmt/xfrRate is a double division. With divAmt 1000 and xfrRate 0.8: 1000/0.8 = 1250,
      // and Math.round gives 1250. getAdjustedRate then receives the negated pair (-1250, -1000)
      // plus 0.8, matching the negative amount on the transfer split.
      long dollarVal=Math.round(divAmt/xfrRate);
      xfrRate=Util.getAdjustedRate(-dollarVal,-divAmt,xfrRate);
    }
    // The transfer split carries -divAmt against the income split's +divAmt and the security
    // split's 0, so the three parent amounts sum to zero.
    xfrTxn.setParentAmount(xfrRate,-divAmt);
  
    origTxn.setTransferType("xfrtp_dividendxfr");
    // The description is built with amount 0L. It fills only blank descriptions below, so any text
    // the user entered is kept.
    String desc=getDescriptionForTxn(0L,"xfrtp_dividendxfr");
    if(xfrTxn.getDescription().trim().length()<=0) {
      xfrTxn.setDescription(desc);
    }
    if(divTxn!=null && divTxn.getDescription().trim().length()<=0) {
      divTxn.setDescription(desc);
    }
    if(stockTxn!=null && stockTxn.getDescription().trim().length()<=0) {
      stockTxn.setDescription(desc);
    }
    if(origTxn.getDescription().trim().length()<=0) {
      origTxn.setDescription(desc);
    }
    // The three splits are registered under their roles before the superclass commit runs.
    TxnUtil.setSecurityPart(stockTxn);
    TxnUtil.setXfrPart(xfrTxn);
    TxnUtil.setIncomePart(divTxn);
    super.commitEdits();
   }


  /**
   * The amount is always saved; the accounts, the date and the security are saved only when
   * present. The tax date is saved only when the separate-tax-date preference is on.
   */
  public StreamTable saveEdits() {
    StreamTable st = new StreamTable();
    st.put("dividend", amountField.getValue());
    if(dividendAcctChoice.getSelectedAccount() != null) {
      st.put("income_acct", dividendAcctChoice.getSelectedAccount().getAccountNum());
    }
    if(xfrAcctChoice.getSelectedAccount() != null) {
      st.put("xfr_acct", xfrAcctChoice.getSelectedAccount().getAccountNum());
    }
    if(dateField.getDate() != null) {
      st.put("intdate", dateField.getDateInt());
    }
    if(prefs.getBoolSetting("gen.separate_tax_date", false) && taxDateField.getDate()!=null) {
        st.put("inttax_date", taxDateField.getDateInt());
    }
    if(getSelectedSecurity()!=null) {
      st.put("security",getSelectedSecurity().getAccountNum());
    }
    return st;
  }
  
  /**
   * Keys are applied in the order the table enumerates them. A saved tax date is ignored while the
   * separate-tax-date preference is off, and account numbers are resolved through
   * rootAccount.getAccountById.
   */
  public void setEdits(StreamTable st) {
    if(st == null) {
      return;
    }
    Enumeration e = st.keys();
    while(e.hasMoreElements()) {
      Object obj = e.nextElement();
      if(obj.equals("dividend") && st.get(obj)!=null) {
        amountField.setValue(st.getLong("dividend",0L));
      }
      if(obj.equals("intdate")) {
        dateField.setDateInt(st.getInt("intdate",0));
      }
      if(obj.equals("inttax_date") && prefs.getBoolSetting("gen.separate_tax_date", false)) {
        taxDateField.setDateInt(st.getInt("inttax_date",0));
      }
      if(obj.equals("income_acct")) {
        dividendAcctChoice.setSelectedAccountItem(rootAccount.getAccountById(st.getInt(obj,0)));
      }
      if(obj.equals("security")) {
        securityChoice.setSelectedAccountItem(rootAccount.getAccountById(st.getInt(obj,0)));
      }
      if(obj.equals("xfr_acct")) {
        xfrAcctChoice.setSelectedAccountItem(rootAccount.getAccountById(st.getInt(obj,0)));
      }
    }
  }
}
