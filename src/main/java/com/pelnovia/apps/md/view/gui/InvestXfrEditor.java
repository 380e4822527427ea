package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.StreamTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Editor for buying/selling securities with the proceeds or cost
 * transferred to or from another account.
 */

public class InvestXfrEditor extends InvestTxnEditor
  implements ItemListener, DocumentListener {

  private boolean buying = true; // true if buying, false if selling

  // number of shares for the transfer
  private JLabel numSharesLabel;
  private JCurrencyField numSharesField;

  // price for the transfer
  private JLabel priceLabel;
  private JRateField priceField;

  // total value of the shares
  private JCurrencyField shareValueField;

  // commission editors
  private JLabel commissionLabel;
  private JCurrencyField commissionField;
  private RateEditor commissionRateField;

  // transferred-to/from label
  private JLabel xfrLabel;

  // splits to edit
  private AccountChoice commissionAcctChoice;

  private RateEditor xfrRateField;

  private AccountChoice xfrAcctChoice;

  // special settings from user preferences file, if present
  private char dec;

  // main app's currency table
  private CurrencyTable currTable;

  /**
   * Construct editor for buying/selling stock and all related transactions.
   */
  public InvestXfrEditor(PelnoviaGUI mdGUI, InvestmentAccount investAccount) {
    super(mdGUI, investAccount);

    // GET PREFERENCES
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    // The alternate decimal character is whichever of ',' and '.' the preference does not use. A
    // preference of ',' gives '.'.
    dec = prefs.getDecimalChar();
    char otherDecimalChar = (dec==',' ? '.' : ',');

    // GET MAIN APP'S CURRENCY TABLE
    RootAccount rootAccount =
      investAccount.getRootAccount();
    currTable = rootAccount.getCurrencyTable();

    // CREATE FIELDS TO EDIT PRIMARY TRANSACTION VALUES
    numSharesLabel = new JLabel(" ", SwingConstants.RIGHT);
    priceLabel = new JLabel(" ", SwingConstants.RIGHT);
    commissionLabel = new JLabel(" ", SwingConstants.RIGHT);

  	// *****************************************
  	// Commission initialization
  	// *****************************************
    commissionAcctChoice =
      new AccountChoice(rootAccount, mdGUI);
    commissionAcctChoice.setShowExpenseAccounts(true);
    commissionAcctChoice.setCompactMode(true);
    commissionAcctChoice.selectDefaultItem();

    commissionRateField =
      new RateEditor(mdGUI.getMain(),
      	rootAccount.getCurrencyTable());

  	// *****************************************
  	// Xfr initialization
  	// *****************************************

    xfrLabel = new JLabel(" ", SwingConstants.RIGHT);

    xfrAcctChoice =
      new AccountChoice(rootAccount, mdGUI);
    xfrAcctChoice.setContainerAccount(investAccount);
    xfrAcctChoice.setShowBankAccounts(true);
    xfrAcctChoice.setShowInvestAccounts(true);
    xfrAcctChoice.setShowIncomeAccounts(true);
    xfrAcctChoice.setShowExpenseAccounts(true);
    xfrAcctChoice.setCompactMode(true);
    xfrAcctChoice.selectDefaultItem();

    xfrRateField =
      new RateEditor(mdGUI.getMain(),
        rootAccount.getCurrencyTable());


    // !!!!!!!!!!!!!!!!
    // Primary xfr fields!
    // !!!!!!!!!!!!!!!!

    numSharesField =
      new JCurrencyField(investAccount.getCurrencyType(), rootAccount.getCurrencyTable(), dec, otherDecimalChar);
    numSharesField.setAllowQuickDecimal(false);
    numSharesField.updatePreferences(mdGUI.getPreferences());

    shareValueField =
    new JCurrencyField(investAccount.getCurrencyType(), rootAccount.getCurrencyTable(), dec, otherDecimalChar);
    shareValueField.setAllowQuickDecimal(false);
    shareValueField.updatePreferences(mdGUI.getPreferences());

    priceField = new JRateField(10, dec);
    commissionField =
    new JCurrencyField(investAccount.getCurrencyType(), rootAccount.getCurrencyTable(), dec, otherDecimalChar);
    commissionField.updatePreferences(mdGUI.getPreferences());

    int y = 0;

    addField("sec_num_shares", numSharesField);
    addField("sec_price", priceField);
    addField("sec_amount", shareValueField);

    addField("sec_xfr_acct", xfrAcctChoice);
    addField(null, xfrRateField);

    // The commission fields are placed in a second, separated column.
    newSeparatedColumn(null);

    addField("sec_commission", commissionField);
    addField(null, commissionAcctChoice);
    addField(null, commissionRateField);

    // LISTENERS TO RECALCULATE FIELDS
    commissionAcctChoice.addItemListener(this);
    xfrAcctChoice.addItemListener(this);

    // listeners that keep shares, price and value in sync
    numSharesField.getDocument().addDocumentListener(this);
    shareValueField.getDocument().addDocumentListener(this);
    priceField.getDocument().addDocumentListener(this);

    // add layout-dependent labels, etc.
    setLabels();
    
    // Running these once at construction makes the rate editors' enabled state match the default
    // account choices before any selection event.
    commissionAcctSelected();
    xfrAcctSelected();

    // FINISHED INITIALIZING
  }

  /**
   * Setting one field from another fires that field's document listener again. The flag stops that
   * from recursing. It is cleared in the finally block so a parse error cannot leave the fields
   * frozen.
   */
  private boolean updating = false;
  // *****************************************
  // PRICE-DEPENDENT EVENT HANDLING METHODS
  // *****************************************

  /**
   * Implementation of DocumentListener.insertUpdate().
   */

  public void insertUpdate(DocumentEvent e) {
  	// make sure nothing else is reacting to the change
    if (updating) {  return;  }
    updating = true;

    try {
      Document doc = e.getDocument();
      String docText = doc.getText(0, doc.getLength());

      if (doc == numSharesField.getDocument()) {
        // recompute the share value
        long numShares = numSharesField.parseValue(docText);

        priceField.getValue();
        double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(),
                                       numSharesField.getCurrencyType(),
                                       priceField.getValue());

        // Value = round(shares * raw price). For example, 1000 raw share units at a raw price of
        // 2.5 give 2500.
        shareValueField.setValue(Math.round(numShares * adjPrice));
      } else if (doc == priceField.getDocument()) {
      	// recompute the shares value
        long numShares = numSharesField.getValue();
      	priceField.parseValue(docText);
        // convert the user price to a raw rate
        double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(),
                                        numSharesField.getCurrencyType(),
                                        priceField.getValue());
        shareValueField.setValue(Math.round(numShares * adjPrice));

      } else if (doc == shareValueField.getDocument()) {
      	// recompute the price
        long numShares = numSharesField.getValue();
      	long shareValue = shareValueField.parseValue(docText);

        // The price is only derived when both shares and value are nonzero. This avoids dividing
        // by zero and leaves the price alone while a field is being cleared.
        if ((numShares!=0) && (shareValue != 0)){
          double userPrice = CurrencyUtil.getUserRate(numSharesField.getCurrencyType(),
                                         investAccount.getCurrencyType(),
                                         (double) shareValue / numShares);
          priceField.setValue(userPrice);
        }
      }
    }
    catch (Exception ex) {
      // Text that does not parse while typing is only logged, and the other fields keep their
      // previous values.
      System.err.println("Invalid value: " + ex);
    }
    finally {
      updating = false;
    }
  }

  /**
   * Implementation of DocumentListener.changedUpdate().
   */
  public void changedUpdate(DocumentEvent e) {
  }

  /**
   * Implementation of DocumentListener.removeUpdate().
   */
  public void removeUpdate(DocumentEvent e) {
    // Deletions must recompute the linked fields just as insertions do.
    insertUpdate(e);
  }

  /**
   * Indicate whether we are buying (true) or selling/removing (false) shares.
   */
  public void setBuying(boolean newBuying) {
    // The labels are refreshed only on an actual change of direction.
    if (newBuying != buying) {
      // setting new value
      buying = newBuying;
      setLabels();
    }
  }

  /**
   * Handle a change to the currency types.
   */
  public void itemStateChanged(ItemEvent evt) {
    // was an account selected?
    Object src = evt.getSource();

    // The events arrive from the choice's model, so the comparison is against getModel(), not the
    // choice itself.
    if (src == commissionAcctChoice.getModel()) {
      // the commission account was changed
      commissionAcctSelected();

    } else if (src == xfrAcctChoice.getModel()) {
      // was the xfr account changed?
      xfrAcctSelected();
    }
  }

  @Override
  protected void securitySelected() {
  	if (securityChoice == null) { return;}
    Account secAcct = (Account)securityChoice.getSelectedAccount();
    if (secAcct == null) { return; }
    // if brand new transaction (not even committed yet), then update price
    if (origTxn == null) { return; }

    // already an existing transaction
    if (origTxn.getTxnId()>=0) { return; }

    // grab default price, if any
    double rate = CurrencyTable.getUserRate(investAccount.getCurrencyType(),
        secAcct.getCurrencyType());
    if (rate == 0) {
      priceField.setValue(0);
    } else {
      // The price is the reciprocal of the user rate. For example, a rate of 0.04 gives a price of
      // 25.
      priceField.setValue((1/rate));
    }
    super.securitySelected();
  }

  private void xfrAcctSelected() {

    // transfer account has changed
    Account xfrAcct = (Account)xfrAcctChoice.getSelectedAccount();

    if (xfrAcct == null) {
    	// user selected NO xfr account
    	// in one off transactions (e.g. transfer shares to another account)
    	// this would not be an error.
      xfrRateField.setEnabled(false);
    } else {
      CurrencyType investCurr = investAccount.getCurrencyType();
      CurrencyType xfrCurr = xfrAcct.getCurrencyType();

      // When both accounts share a currency, or either currency is missing, no conversion is
      // edited.
      if ((investCurr==xfrCurr) || (investCurr==null) || (xfrCurr==null)) {
        xfrRateField.setValue(investCurr, investCurr, 1.);
        xfrRateField.setEnabled(false);
      } else {

        xfrRateField.getValue();
        int date = dateField.getDateInt();

        // The default transfer rate is the user rate on the transaction's date.
        double newValue = CurrencyUtil.getUserRate(investCurr, xfrCurr, date);
        xfrRateField.setValue(investCurr, xfrCurr, newValue);
        xfrRateField.setEnabled(true);
      }
    }
  }

  private void commissionAcctSelected() {
    // commission account has changed
    Account commissionAcct = (Account)commissionAcctChoice.getSelectedAccount();

    if (commissionAcct == null) {
    	// user selected NO commission account
    	// in one off transactions (e.g. transfer shares to another account)
    	// this would not be an error.
      commissionField.setEnabled(false);
      commissionRateField.setEnabled(false);
    } else {
      CurrencyType investCurr = investAccount.getCurrencyType();
      CurrencyType commCurr = commissionAcct.getCurrencyType();

      if ((investCurr==commCurr) || (investCurr==null) || (commCurr==null)) {
        // The same-currency case is pinned to a 1:1 rate, which commitEdits also enforces.
        commissionRateField.setValue(investCurr, investCurr, 1.);
        commissionRateField.setEnabled(false);
      } else {

        commissionRateField.getValue();
        int date = dateField.getDateInt();

        double newValue = CurrencyUtil.getUserRate(investCurr, commCurr, date);
        commissionRateField.setValue(investCurr, commCurr, newValue);
        commissionRateField.setEnabled(true);
      }
      commissionField.setEnabled(true);
    }

  }

  // *****************************************
  // OTHER METHODS
  // *****************************************

  /**
   * Cleanly get rid of any/all references.
   */
  @Override
  public void goneAway() {
    // The account choices are released before the base class cleans up.
    xfrAcctChoice.goneAway();
    commissionAcctChoice.goneAway();
    // everything else
    super.goneAway();
  }

  // *****************************************
  // getStr() SUPPORT
  // *****************************************

  /**
   * Reset string labels defined above
   */
  @Override
  protected void setLabels() {
    // The null checks keep this usable before the labels have been created.
    super.setLabels();

    if (numSharesLabel != null) {
      numSharesLabel.setText(mdGUI.getStr("sec_num_shares"));
    }

    if (priceLabel != null) {
      priceLabel.setText(mdGUI.getStr("sec_price"));
    }

    if (commissionLabel != null) {
      commissionLabel.setText(mdGUI.getStr("sec_commission"));
    }

    if (xfrLabel != null) {
      xfrLabel.setText(mdGUI.getStr(buying ? "sec_xfr_from" : "sec_xfr_to"));
    }
  }


  // *****************************************
  // POPULATION-RELATED METHODS
  // *****************************************

  /**
   * Populate this panel with the contents of a transaction.
   */
  @Override
  protected void populateFields() {
    Account fromAccount = workingTxn.getAccount();
    CurrencyType investCurr = investAccount.getCurrencyType();
    SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
    SplitTxn commissionTxn = TxnUtil.getCommissionPart(workingTxn);
    SplitTxn xfrTxn = TxnUtil.getXfrPart(workingTxn);
    // With no transfer part, the income split stands in when buying and the expense split when
    // selling.
    if (xfrTxn == null) {
      xfrTxn = buying ? TxnUtil.getIncomePart(workingTxn)
        : TxnUtil.getExpensePart(workingTxn);
    }

    // get security being bought/sold
    Account stockAcct = null;
    if (stockTxn != null) {
      stockAcct = stockTxn.getAccount();
    }
    if (stockAcct == null) {
      // no stock in the transaction -- use the selected security
      stockAcct = getSelectedSecurity();
    }

    // populate commission account
    if (commissionTxn == null) {
    	// default the commission account
      commissionAcctChoice.selectDefaultItem();
      // set the proper rate in the Rate Editor
      commissionAcctSelected();
      // get rid of old commission value
      commissionField.setValue(0);
    }
    else {
    	// get the existing account
      commissionAcctChoice.setSelectedAccountItem(
        commissionTxn.getAccount());
      // set the proper rate in the Rate Editor
      commissionAcctSelected();
      // show commission value
      commissionField.setValue(commissionTxn.getValue());
    }

    // snag the currency type of the security involved in the transaction
    if (stockAcct != null) {
      numSharesField.setCurrencyType(stockAcct.getCurrencyType());
    }

    // populate the xfr account
    if (xfrTxn != null) {
    	// get the existing account
      Account xfrAccount = xfrTxn.getAccount();
      if (xfrAccount != null) { // there was a real xfr acct
        xfrAcctChoice.setSelectedAccountItem(xfrAccount);
        xfrAcctSelected(); // set proper rate

        // snag the xfr account and set the appropriate rate
        CurrencyType xfrCurr = xfrAccount.getCurrencyType();
        // This runs after xfrAcctSelected so the rate stored in the split replaces the date-based
        // default rate.
        double rate = CurrencyTable.getUserRate(investCurr, xfrCurr,
          xfrTxn.getRate());
        xfrRateField.setValue(investCurr, xfrCurr, rate);
      } else {
        setDefaultXfrRate(); // no xfr account, set default rate
      }
    } else {
      setDefaultXfrRate(); // no xfr txn, set default rate
    }

    // set a blank value / default rate just in case there's no existing values
    if (getSelectedSecurity() != null) {
      numSharesField.setCurrencyType(getSelectedSecurity().getCurrencyType());
    }

    // A transaction without a stock split starts with zero shares and value, and a price derived
    // from the current rate.
    if (stockTxn == null)
    {
      numSharesField.setValue(0);
      shareValueField.setValue(0);
      CurrencyTable currTable = this.currTable;
      double rate = (stockAcct == null) ? 0 : CurrencyTable.getUserRate(fromAccount.getCurrencyType(),
        stockAcct.getCurrencyType());

      if (rate == 0) {
      	priceField.setValue(0);
      } else {
      	priceField.setValue(1/rate);
      }
    }
    else {
      // setting values from the transaction
      numSharesField.setValue(buying ? stockTxn.getValue()
        : -stockTxn.getValue());
      double rate = stockTxn.getRate();
      rate = CurrencyUtil.getUserRate(
                              fromAccount.getCurrencyType(),
                              stockAcct.getCurrencyType(),
                              rate
                              );
      // A zero rate gives a zero price instead of dividing by it.
      if (rate==0) {priceField.setValue(0);}
      else {priceField.setValue(1/rate);}

      shareValueField.setValue(buying ? -stockTxn.getParentAmount()
        : stockTxn.getParentAmount());
    }
  }

  private void setDefaultXfrRate() {
    Account xfrAccount = xfrAcctChoice.getSelectedAccount();
    CurrencyType investCurr = investAccount.getCurrencyType();
    if (xfrAccount != null) {
      double rate =
        CurrencyTable.getUserRate(investCurr, xfrAccount.getCurrencyType());
      xfrRateField.setValue(investCurr, xfrAccount.getCurrencyType(), rate);
    }
  }

  /**
   * Save the edits back to the transaction.
   */
  @Override
  public void commitEdits() {
    // No security means nothing is saved, and only an error message is shown.
    Account securityAccount = securityChoice.getSelectedAccount();
    if (securityAccount == null) {
      // quick and dirty error handling -- go to the message banner
      mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
      return;
    }
    Account xfrAcct = xfrAcctChoice.getSelectedAccount();
    // A commit without a transfer account stops with an exception before any change is made, and
    // the base class never saves.
    if (xfrAcct == null) {
      // fatal error: no transfer account selected
      throw new NullPointerException();
    }

    String txnType = "xfrtp_buysellxfr"; // default
    String sellTag = ""; // tag of any sale if necessary
    boolean dateCheck = false;
    int txnDate = super.getTxnDateInt();

	// *****************************************
	// Check - disallow selling more shares than
	// owned at the selected date
	// *****************************************
	if (!buying) { // only selling
      // A sale needs at least one buy, buy/sell-transfer or dividend entry in this security
      // account that has a positive value and is dated on or before the transaction date. This
      // checks only that such an entry exists, not how many shares it holds. Without one, nothing
      // is saved.
      TransactionSet tSet = rootAccount.getTransactionSet();
      Enumeration e = tSet.getAllTransactions();
      while (e.hasMoreElements()){
        AbstractTxn atxn = (AbstractTxn) e.nextElement();
        if (atxn.getAccount()!= securityAccount) {
          continue;
        }
        String type = atxn.getParentTxn().getTransferType();
        if ((type.equals("xfrtp_buysell")||
              type.equals("xfrtp_buysellxfr")||
              type.equals("xfrtp_dividend")) &&
            (atxn.getValue()>0)){
          if (atxn.getDateInt()<=txnDate){dateCheck = true; break;}
        }
      }
      if (!dateCheck){
        mdGUI.showErrorMessage(mdGUI.getStr("no_shares_date"));
        return;
      }
    }
    
    // *****************************************
    // Making the real transaction items
    // *****************************************

    // stock part of the transaction
    SplitTxn stockTxn = TxnUtil.getSecurityPart(origTxn);
    SplitTxn commissionTxn = TxnUtil.getCommissionPart(origTxn);

    SplitTxn xfrTxn = TxnUtil.getXfrPart(origTxn);
    if (xfrTxn == null) {
      xfrTxn = buying ? TxnUtil.getIncomePart(origTxn)
        : TxnUtil.getExpensePart(origTxn);
    }
    // no underlying stock transaction -- create it
    if (stockTxn == null) {
      // create transaction and add to original
      stockTxn = new SplitTxn(origTxn, 0, 1, securityAccount, "", -1,
        AbstractTxn.STATUS_UNRECONCILED);
      origTxn.addSplit(stockTxn);
    }
    // okay, we've found/created the split

    // *********************************
    // Handle number of shares
    // *********************************
    long originalShares = (stockTxn==null ? 0 : stockTxn.getValue());
    long numShares = numSharesField.getValue();
    long shareValue = shareValueField.getValue();
    long originalShareBal = securityAccount.getBalance();

	// The sign is flipped here and flipped back after the oversell check, so the check works on a
	// positive count when selling. Selling 10 shares ends as -10 in the split, and buying 10 ends
	// as +10. The share value follows the same signs.
	if (buying) 
	{
        numShares = -numShares;
        shareValue = -shareValue;
	}
    long newShareBal = originalShareBal - originalShares - numShares;
	// Check whether oversell occurred
    if ((origTxn.getTxnId()<0) && (originalShareBal>=0 || numShares>=0)
        && (originalShareBal > 0 && numShares > originalShareBal)) 
    {
       	// user attempted to sell more shares than had available -- warn
        mdGUI.showErrorMessage(mdGUI.getStr("sec_oversell_msg"));
        // The count is clamped to the balance and the value is scaled by the same ratio. With a
        // balance of 50, a request of 80 and a value of 4000, this gives 50 shares and
        // round(4000*50/80) = 2500.
        long origNumShares = numShares;
        numShares = originalShareBal;

        // If there was a user change to share price, this change is disregarded
        // and original sell price retained.
        shareValue =
          Math.round(shareValue * ((double)numShares / origNumShares));
    }
    // Remember that buying (positive) corresponds to less cash
    numShares = -numShares;
    shareValue = -shareValue;

  	// *****************************************
  	// Cost basis related item(s)
  	//
  	// If we are selling shares then replace descrip with cost basis tag
  	// *****************************************

    boolean allocated = false;
    if (!buying && !((SecurityAccount)securityAccount).getUsesAverageCost()) {
      // Retrieve tags if any and the set of shares to be sold
      Hashtable tagTable = TxnUtil.parseCostBasisTag(stockTxn);
      long tagShares = TxnUtil.getNumShares(stockTxn);
      // The lot dialog opens only when the tagged share count differs from the count being sold.
      // -numShares is positive here. Cancelling returns before any amounts are written.
      if (tagShares!=-numShares){
        LightLotIDPanel lp = new LightLotIDPanel(txnDate, priceField.getValue(), -numShares,  origTxn.getTxnId(), tagTable, 
          ((SecurityAccount)securityAccount), this.mdGUI);
        lp.setVisible(true);
        if (lp.wasCancelled()){return;}
        allocated = true;
        sellTag = lp.getTag();
      }
    }

    // *****************************************
    // Populate commission part of transaction
    // *****************************************
	if (commissionField.getValue()!=0)
	{
	  Account commissionAcct = commissionAcctChoice.getSelectedAccount();
	  if (commissionAcct == null) {
	    throw new NullPointerException();
	  }
      if (commissionTxn == null) {
        // Create a new split for the commission to account
        commissionTxn = new SplitTxn(origTxn, 0, 1, commissionAcct, "", -1,
          AbstractTxn.STATUS_UNRECONCILED);
        origTxn.addSplit(commissionTxn);
      }
    	commissionTxn.setAccount(commissionAcct);
	    CurrencyType otherCurrency = commissionAcct.getCurrencyType();
	    // This is the rate from the commission account's currency to the investment currency. It
	    // is forced to 1 when the currencies match.
	    double rate = CurrencyTable.getRawRate(otherCurrency,
	      investAccount.getCurrencyType(), commissionRateField.getValue());

  	  if (commissionAcct.getCurrencyType() ==
        investAccount.getCurrencyType()) 
      {
  	    rate = 1;
  	  }
	
	  long commissionAmt = commissionField.getValue();
	  // The second amount is the commission divided by the rate. For example, 1000 at 0.8 gives
	  // 1250.
	  long dollarVal = Math.round(commissionAmt/rate);
	  commissionTxn.setAmount(commissionAmt, dollarVal);
    }
    else
    {
      // A zero commission removes any existing commission split instead of keeping a zero amount.
      if (commissionTxn != null) {
        // Remove commission if existing and set to zero
        origTxn.removeSplit(commissionTxn);
        commissionTxn = null;
      }
	}

    // *****************************************
    // Update information in Currency object
    // *****************************************
    double price = priceField.getValue();
    // A zero price becomes 0.0001 so that 1/price and 1/secPrice below never divide by zero.
    if (price==0){price = .0001;}    
  	CurrencyType security =
      securityAccount.getCurrencyType();
    double secPrice = price; 
    int date = dateField.getDateInt();
    // When the investment currency is not the base currency, the price is converted to the base
    // currency first. For example, a price of 20 at a rate of 1.5 gives 30, stored as a user rate
    // of 1/30.
    if (!investAccount.getCurrencyType().equals(rootAccount.getCurrencyType())){
      double newRate = (CurrencyUtil.getUserRate(investAccount.getCurrencyType(), 
          rootAccount.getCurrencyType()));
      secPrice = secPrice * newRate;
      
    } 
    long longDate = Util.convertIntDateToLong(date).getTime();
    
    // Disallow overwrite of Currency price by earlier Transaction date
    if ((security.getTag("price_date")==null) ||
      (Long.parseLong(security.getTag("price_date")) < longDate)){
        security.setUserRate(1.0 / secPrice);
        security.setTag("price_date", String.valueOf(longDate));
    }
    
    // A snapshot is added only if none exists for this date, so an existing snapshot for the day
    // is kept.
    boolean needSnapshot = true;
    for (int i = security.getSnapshotCount() - 1; i >= 0; i--) {
    	CurrencyType.Snapshot snap = security.getSnapshot(i);
    	if (date == snap.getDateInt()) {
    		needSnapshot = false;
    		break;
    	}
    }
    if (needSnapshot) {
    	security.setSnapshotInt(date, 1.0 / secPrice);
    }

	// Convert the price to a raw rate
  	price = CurrencyTable.getRawRate(
      securityAccount.getCurrencyType(),
      investAccount.getCurrencyType(), 1/price);

    // *****************************************
    // Update information in stockTxn
    // *****************************************

    // Set account & amount information
    stockTxn.setAccount(securityAccount);
    // The description is built from the count after both sign flips.
    String desc = getDescriptionForTxn(numShares, txnType);
    stockTxn.setAmount(numShares, price, shareValue);

    // Set costbasis tag if necessary
    if (!((SecurityAccount)securityAccount).getUsesAverageCost() && allocated){
      stockTxn.setTag("cost_basis", sellTag);
      }

    // *****************************************
    // Update information in xfrTxn
    // *****************************************

    // see whether there's a commission to incorporate into xfr value
    long xfrAmt = stockTxn.getParentAmount();

    if (xfrTxn == null) {
      // Create a new split for the transfer
      xfrTxn = new SplitTxn(origTxn, 0, 1, xfrAcct, "", -1,
        AbstractTxn.STATUS_UNRECONCILED);
      origTxn.addSplit(xfrTxn);
    }
    // Generated descriptions fill in only blank descriptions, so text the user entered is kept.
    if (xfrTxn.getDescription().trim().length() <= 0) {
      xfrTxn.setDescription(desc);
    }

    if ((commissionTxn != null) && (commissionTxn.getDescription().trim().length() <= 0)) {
      commissionTxn.setDescription(desc);
    }
    if ((stockTxn != null) && (stockTxn.getDescription().trim().length() <= 0)) {
      stockTxn.setDescription(desc);
    }
    if (origTxn.getDescription().trim().length() <= 0) {
    	origTxn.setDescription(desc);
    }	
    
    // Adjust transfer information in xfrTxn
    xfrTxn.setAccount(xfrAcct);
    CurrencyType xfrCurr = xfrAcct.getCurrencyType();
    double rate =
      CurrencyTable.getRawRate(xfrCurr, 
      investAccount.getCurrencyType(), xfrRateField.getValue());


    // The transfer amount = -(stock parent amount) - (commission parent amount). For example, 2500
    // and 10 give -2510.
    xfrAmt = -xfrAmt;
    if (commissionTxn != null) {
      xfrAmt -= commissionTxn.getParentAmount();
    }
    xfrTxn.setParentAmount(rate, xfrAmt);

    // *****************************************
    // re-establish links between parent and children
    TxnUtil.setXfrPart(xfrTxn);
    TxnUtil.setSecurityPart(stockTxn);
    TxnUtil.setCommissionPart(commissionTxn);
    origTxn.setTransferType(txnType);

    // *****************************************
    // FINALLY, save all regular edits
    super.commitEdits();
  }

  // *****************************************
  // sequences for saving/restoring values
  // *****************************************

  /**
   * Fetch the current edits.
   */
  @Override
  public StreamTable saveEdits() {
    StreamTable st = new StreamTable();
    if (dateField.getDate() != null) {
      st.put("intdate", dateField.getDateInt());
    }
    // The tax date is saved only while separate tax dates are enabled.
    if (prefs.getBoolSetting("gen.separate_tax_date", false) 
      && taxDateField.getDate() != null) {
      st.put("inttax_date", taxDateField.getDateInt());
    }

    if (getSelectedSecurity() != null) {
      st.put("security", getSelectedSecurity().getAccountNum());
    }
    st.put("shares", numSharesField.getValue());
    // The price is saved as text and restored with setText. Shares and commission are saved as raw
    // long values.
    st.put("price", priceField.getText());
    st.put("commission", commissionField.getValue());
    	
    if (commissionAcctChoice.getSelectedAccount() != null) {
      st.put("commission_acct", commissionAcctChoice.getSelectedAccount().getAccountNum());
    }

    if (xfrAcctChoice.getSelectedAccount() != null) {
      st.put("xfr_acct", xfrAcctChoice.getSelectedAccount().getAccountNum());
    }

    return st;
  }

  /**
   * Set the current edits.
   */
  @Override
  public void setEdits(StreamTable st) {
	  
	// nothing to restore
	if (st == null) { return; }
	
    // The keys come out in table order, so restore order is not fixed. The share value is not
    // saved. Restoring shares or price rebuilds it through the document listener.
    Enumeration e = st.keys();
    while (e.hasMoreElements()) {
      Object obj = e.nextElement();

      if (obj.equals("commission") && st.get(obj)!=null) {
        commissionField.setValue(st.getLong("commission", 0));
      }
      if (obj.equals("price") && st.get(obj)!=null) {
        // The fallback is zero written with the user's decimal character, for example "0.0" or
        // "0,0".
        priceField.setText(st.getStr("price", "0"+dec+"0"));
      }
      if (obj.equals("intdate")) {
        dateField.setDateInt(st.getInt("intdate", 0));
      }

      if (obj.equals("inttax_date") && 
        prefs.getBoolSetting("gen.separate_tax_date", false)) {
        taxDateField.setDateInt(st.getInt("inttax_date", 0));
      }

      if (obj.equals("commission_acct")) {
        commissionAcctChoice.setSelectedAccountItem((Account)
          rootAccount.getAccountById(st.getInt(obj, 0)));
      }
      if (obj.equals("security")) {
        securityChoice.setSelectedAccountItem((Account)
          rootAccount.getAccountById(st.getInt(obj, 0)));
      }
      if (obj.equals("shares")&& st.get(obj)!=null) {
        numSharesField.setValue(st.getLong(obj, 0));
      }
      if (obj.equals("xfr_acct")) {
        xfrAcctChoice.setSelectedAccountItem((Account)
          rootAccount.getAccountById(st.getInt(obj, 0)));
      }
    }
  }

}
