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

public class InvestBuySellEditor
    extends InvestTxnEditor
    implements ItemListener,DocumentListener
{
  private boolean buying;

  private JLabel numSharesLabel;
  private JCurrencyField numSharesField;

  private JLabel priceLabel;
  private JRateField priceField;

  private JCurrencyField shareValueField;

  private JLabel commissionLabel;
  private JCurrencyField commissionField;
  private RateEditor commissionRateField;
  private AccountChoice commissionAcctChoice;
  private CurrencyTable currTable;
  private RootAccount rootAccount;
  private PelnoviaGUI mdGUI;
  private char dec;

  public InvestBuySellEditor(PelnoviaGUI _mdGUI,
    InvestmentAccount _investAccount)
  {
    super(_mdGUI, _investAccount);

    buying = true;
    mdGUI = _mdGUI;
    UserPreferences prefs = _mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    // The second separator is whichever of comma and period is not the preferred one.
    char otherDecimalChar = (dec==',') ? '.' : ',';
    rootAccount = _investAccount.getRootAccount();
    currTable = rootAccount.getCurrencyTable();
    numSharesLabel = new JLabel(" ", SwingConstants.RIGHT);
    priceLabel = new JLabel(" ", SwingConstants.RIGHT);
    commissionLabel = new JLabel(" ", SwingConstants.RIGHT);
    commissionAcctChoice = new AccountChoice(rootAccount, mdGUI);

    commissionAcctChoice.setShowExpenseAccounts(true);
    commissionAcctChoice.setCompactMode(true);
    commissionRateField = new RateEditor(mdGUI.getMain(),
        rootAccount.getCurrencyTable());
    numSharesField = new JCurrencyField(investAccount.getCurrencyType(), rootAccount.getCurrencyTable(),
        dec, otherDecimalChar);
    numSharesField.setAllowQuickDecimal(false);
    numSharesField.updatePreferences(mdGUI.getPreferences());

    shareValueField = new JCurrencyField(investAccount.getCurrencyType(), rootAccount.getCurrencyTable(),
        dec, otherDecimalChar);
    shareValueField.setAllowQuickDecimal(false);
    shareValueField.updatePreferences(mdGUI.getPreferences());
    priceField = new JRateField(10, dec);
    commissionField = new JCurrencyField(investAccount.getCurrencyType(), rootAccount.getCurrencyTable(),
        dec, otherDecimalChar);
    commissionField.updatePreferences(mdGUI.getPreferences());

    int y = 0;
    addField("sec_num_shares", numSharesField);
    addField("sec_price", priceField);
    addField("sec_amount", shareValueField);
    newSeparatedColumn(null);
    addField("sec_commission", commissionField);
    addField(null, commissionAcctChoice);
    addField(null, commissionRateField);
    commissionAcctChoice.addItemListener(this);
    commissionAcctChoice.setOpaque(false);
    numSharesField.getDocument().addDocumentListener(this);
    shareValueField.getDocument().addDocumentListener(this);
    priceField.getDocument().addDocumentListener(this);

    setLabels();
    // This sets the initial enabled state of the commission fields before any account event
    // arrives.
    commissionAcctSelected();
  }

  private
  boolean
  updating = false;

  /**
   * DocumentListener implementation. Should only be listening on numSharesField, shareValueField,
   * and priceField. Keeps the number of shares, the price and the amount consistent with
   * each other.
   */
  public
  void
  insertUpdate(DocumentEvent e)
  {
    // Setting one field from here fires this listener again for that field. Without the flag, a
    // share-count edit would rewrite the amount, which would then rewrite the price, and the
    // updates would keep feeding each other.
    if(updating)
      return;
    updating = true;
    try {
      Document doc = e.getDocument();
      String docText = doc.getText(0, doc.getLength());

      if(doc == numSharesField.getDocument()) {
        long numShares = numSharesField.parseValue(docText);
        priceField.getValue();
        double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(),
            numSharesField.getCurrencyType(), priceField.getValue());
        shareValueField.setValue(Math.round((double)numShares * adjPrice));
      }
      else if(doc == priceField.getDocument()) {
        long numShares = numSharesField.getValue();
        priceField.parseValue(docText);
        double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(),
            numSharesField.getCurrencyType(), priceField.getValue());
        shareValueField.setValue(Math.round((double)numShares * adjPrice));
      }
      else if(doc == shareValueField.getDocument()) {
        long numShares = numSharesField.getValue();
        long shareValue = shareValueField.parseValue(docText);
        // The price is only derived when both numbers are non-zero. This avoids dividing by zero
        // shares, and a cleared amount leaves the last price in place.
        if(numShares != 0 && shareValue != 0) {
          // User price always exchanges from the investment currency type (gets displayed in price field)
          // to the security account currency (numSharesField is displayed always in the security currency.
          double userPrice = CurrencyUtil.getUserRate(numSharesField.getCurrencyType(),
              investAccount.getCurrencyType(),
              (double)shareValue / numShares);
          priceField.setValue(userPrice);
        }
      }
    }
    catch(Exception ex) {
      System.err.println("Invalid value: "+ex);
      return;
    }
    finally {
      updating = false;
    }
  }

  public
  void
  changedUpdate(DocumentEvent e) {}

  public
  void
  removeUpdate(DocumentEvent e)
  {
    // Deletions such as backspace must recompute the linked fields the same way insertions do.
    this.insertUpdate(e);
  }

  public
  void
  setBuying(boolean newBuying)
  {
    this.buying = newBuying;
  }

  public
  void
  itemStateChanged(ItemEvent evt)
  {
    commissionAcctSelected();
  }

  protected
  void
  securitySelected()
  {
    if(securityChoice == null)
      return;

    Account secAcct = securityChoice.getSelectedAccount();
    if(secAcct == null)
      return;
    if(origTxn == null)
      return;
    // Only new transactions (negative id) get a default price. Returning here also skips the super
    // call, so editing a saved transaction keeps its stored price.
    if(origTxn.getTxnId() >= 0)
      return;

    double rate = CurrencyTable.getUserRate(investAccount.getCurrencyType(), secAcct.getCurrencyType());
    // A zero rate would give an infinite price, so zero is shown instead.
    if(rate != 0.0)
      priceField.setValue(1.0 / rate);
    else
      priceField.setValue(0.0);

    super.securitySelected();
  }

  private
  void
  commissionAcctSelected()
  {
    Account commissionAcct = commissionAcctChoice.getSelectedAccount();
    if(commissionAcct == null) {
      commissionField.setEnabled(false);
      commissionRateField.setEnabled(false);
    }
    else {
      CurrencyType investCurr = investAccount.getCurrencyType();
      CurrencyType commCurr = commissionAcct.getCurrencyType();
      // The rate field is only editable when the commission account has a different currency.
      // Otherwise it is pinned to 1.0 between identical currencies.
      if(investCurr != commCurr && investCurr != null && commCurr != null) {
        commissionRateField.getValue();
        long date = dateField.getDate().getTime();
        CurrencyTable ct = this.currTable;
        double newValue = CurrencyTable.getUserRate(investCurr, commCurr, date);
        commissionRateField.setValue(investCurr, commCurr, newValue);
        commissionRateField.setEnabled(true);
      }
      else {
        commissionRateField.setEnabled(false);
        commissionRateField.setValue(investCurr, investCurr, 1.0);
      }
      commissionField.setEnabled(true);
    }
  }

  public
  void
  goneAway()
  {
    this.commissionAcctChoice.goneAway();

    super.goneAway();
  }

  protected
  void
  setLabels()
  {
    super.setLabels();
    if(this.numSharesLabel != null)
      this.numSharesLabel.setText(mdGUI.getStr("sec_num_shares"));
    if(this.priceLabel != null)
      this.priceLabel.setText(mdGUI.getStr("sec_price"));
    if(this.commissionLabel != null)
      this.commissionLabel.setText(mdGUI.getStr("sec_commission"));
  }

  protected
  void
  populateFields()
  {
    Account fromAccount = workingTxn.getAccount();
    SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
    SplitTxn commissionTxn = TxnUtil.getCommissionPart(workingTxn);

    // use the security from the transaction or, in the case of a new
    // transaction, from the selected security
    Account stockAcct = null;
    if(stockTxn != null)
      stockAcct = stockTxn.getAccount();
    if(stockAcct == null) {
      stockAcct = getSelectedSecurity();
    }

    // set commission account
    if(commissionTxn == null) {
      commissionAcctChoice.selectDefaultItem();
      // The listener fires only when the selection changes. The explicit call makes sure the rate
      // and enable state are refreshed even when the same account stays selected.
      commissionAcctSelected();
      commissionField.setValue(0L);
    }
    else {
      commissionAcctChoice.setSelectedAccountItem(commissionTxn.getAccount());
      commissionAcctSelected();
      commissionField.setValue(commissionTxn.getValue());
    }

    // fix investment account currency
    if(stockAcct != null) {
      // if there is no security, we don't need to change the
      // currency of the number of shares field
      numSharesField.setCurrencyType(stockAcct.getCurrencyType());
    }

    if(stockTxn == null) {
      numSharesField.setValue(0L);
      shareValueField.setValue(0L);
      if(stockAcct != null) {
        CurrencyTable ct = this.currTable;
        double rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType());
        if(rate == 0)
          priceField.setValue(0.0);
        else
          priceField.setValue(1.0 / rate);
      }
      else {
        priceField.setValue(1.0);
      }
    }
    else {
      // if there is a rate, use it, convert it to a user rate first
      double rate = stockTxn.getRate();
      rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType(), rate);
      if(rate == 0.0)
        priceField.setValue(0.0);
      else
        priceField.setValue(1.0 / rate);
      // A purchase is stored as a positive share count and a sale as a negative one. The fields
      // always show positive numbers, so the signs flip back for a sale.
      numSharesField.setValue(buying ? stockTxn.getValue() : (-stockTxn.getValue()));
      shareValueField.setValue(buying ? (-stockTxn.getParentAmount()) : stockTxn.getParentAmount());
    }
  }

  /**
   * Applies the edited values to the transaction.
   */
  public
  void
  commitEdits()
  {
    Account securityAccount = securityChoice.getSelectedAccount();
    if(securityAccount == null) {
      // Nothing on the transaction has been changed yet when this returns.
      mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
      return;
    }

    // if we are selling some securities, make sure there are some shares that
    // can be sold before the date of the sell
    String sellTag = "";
    boolean dateCheck = false;
    int txnDate = super.getTxnDateInt();
    // A sale passes once any single buy/sell, buy/sell-transfer or dividend split on or before the
    // trade date added shares to this security. The quantity added is not compared with the
    // quantity sold.
    if(buying == false) {
      TransactionSet tSet = rootAccount.getTransactionSet();
      Enumeration e = tSet.getAllTransactions();
      while(e.hasMoreElements()) {
        AbstractTxn atxn = (AbstractTxn)e.nextElement();
        if(atxn.getAccount() != securityAccount)
          continue;
        String type = atxn.getParentTxn().getTransferType();
        if(type.equals("xfrtp_buysell") ||
            type.equals("xfrtp_buysellxfr") ||
            type.equals("xfrtp_dividend")) {
          if(atxn.getValue() > 0 && atxn.getDateInt() <= txnDate) {
            dateCheck = true;
            break;
          }
        }
      }
      if(dateCheck == false) {
        mdGUI.showErrorMessage(mdGUI.getStr("no_shares_date"));
        return;
      }
    }

    // This local shadows the field. The rest of the commit uses the transaction's own account.
    Account investAccount = origTxn.getAccount();
    String txnType = "xfrtp_buysell";
    SplitTxn stockTxn = TxnUtil.getSecurityPart(origTxn);
    SplitTxn commissionTxn = TxnUtil.getCommissionPart(origTxn);

    long originalShares = stockTxn == null ? 0 : stockTxn.getValue();
    long numShares = numSharesField.getValue();
    long shareValue = shareValueField.getValue();
    long originalShareBal = securityAccount.getBalance();

    // when buying, negate the entered shares and amount
    if(buying == true) {
      numShares = -numShares;
      shareValue = -shareValue;
    }
    long newShareBal = originalShareBal - originalShares - numShares;

    // make sure the user isn't selling more shares than they have;
    // only checked for new transactions
    if(origTxn.getTxnId() < 0) {
      // if we were short, but we are now purchasing some shares,
      // then we should allow this
      if(originalShareBal < 0 && numShares < 0) {
        mdGUI.showErrorMessage(mdGUI.getStr("sec_buywhenshort_msg"));
        long origNumShares = numShares;
        // buy no more than the short position and scale the amount accordingly
        numShares = Math.max(originalShareBal, numShares);
        shareValue = Math.round((double)shareValue * ((double)numShares / (double)origNumShares));
        txnType = "xfrtp_shortcover";
      }
      // if we have a zero or short balance and are now selling some
      // shares then warn and record it as a short cover transaction
      else if(originalShareBal <= 0 && numShares > 0) {
        mdGUI.showErrorMessage(mdGUI.getStr("sec_positivecover_msg"));
        txnType = "xfrtp_shortcover";
      }
      else if(originalShareBal > 0 && numShares > originalShareBal) {
        mdGUI.showErrorMessage(mdGUI.getStr("sec_oversell_msg"));
        long origNumShares = numShares;
        numShares = originalShareBal;
        shareValue = Math.round((double)shareValue * ((double)numShares / (double)origNumShares));
      }
    }
    // flip the signs back for the split amounts
    numShares = -numShares;
    shareValue = -shareValue;
    boolean allocated = false;

    // check to see if we are selling shares and if so whether the security
    // uses average cost-basis
    if((buying == false) && (!((SecurityAccount)securityAccount).getUsesAverageCost())) {
      Hashtable tagTable = TxnUtil.parseCostBasisTag(stockTxn);
      long tagShares = TxnUtil.getNumShares(stockTxn);
      // display the allocation panel only if new amount of shares is different than
      // the original amount
      if(tagShares != -numShares) {
        // display the allocation panel before save
        LightLotIDPanel lp =
            new LightLotIDPanel(txnDate, priceField.getValue(), -numShares, origTxn.getTxnId(), tagTable,
                (SecurityAccount)securityAccount, mdGUI);
        lp.setVisible(true);
        if(lp.wasCancelled()) {
          return;
        }
        allocated = true;
        sellTag = lp.getTag(); // extract the tag from the dialog
      }
    }

    // Get/add the split for the purchase
    if(stockTxn == null) {
      // New splits are created only after every check and the lot dialog have passed, so an early
      // return leaves origTxn with no new splits.
      stockTxn = new SplitTxn(origTxn, 0L, 0L, 1.0, securityAccount, "", -1L, AbstractTxn.STATUS_UNRECONCILED);
      origTxn.addSplit(stockTxn);
    }

    // Get/add the split for the commission
    if(commissionField.getValue() != 0) {
      Account commissionAcct = commissionAcctChoice.getSelectedAccount();
      // The commission field is disabled while no account is selected. A non-zero commission with
      // no account therefore aborts the commit by throwing.
      if(commissionAcct == null)
        throw new NullPointerException();
      if(commissionTxn == null) {
        commissionTxn = new SplitTxn(origTxn, 0L, 1.0, commissionAcct, "", -1L, AbstractTxn.STATUS_UNRECONCILED);
        origTxn.addSplit(commissionTxn);
      }
      commissionTxn.setAccount(commissionAcct);
      CurrencyType otherCurrency = commissionAcct.getCurrencyType();
      double rate = CurrencyTable.getRawRate(otherCurrency, investAccount.getCurrencyType(),
          commissionRateField.getValue());
      // For a same-currency commission the rate field is ignored. Otherwise the converted amount
      // is commissionAmt / rate, so 1000 at a rate of 2.0 gives 500.
      if(commissionAcct.getCurrencyType() == investAccount.getCurrencyType())
        rate = 1.0;
      long commissionAmt = commissionField.getValue();
      long dollarVal = Math.round(commissionAmt / rate);
      commissionTxn.setAmount(commissionAmt, dollarVal);
    }
    else if(commissionTxn != null) {
      // A zero commission removes an existing commission split instead of keeping it with a zero
      // amount.
      origTxn.removeSplit(commissionTxn);
    }
    // The price needs a special check, because we don't want the transaction price
    // set to zero. (This causes division by zero errors)
    double price = priceField.getValue();
    // The price is later inverted as 1.0 / price, so zero is replaced by a tiny value to keep the
    // rate finite.
    if(price == 0)
      price = 0.0001;

    // Set the Security object price on the security currency, based on the date of the txn
    CurrencyType security = securityAccount.getCurrencyType();
    // Get the rate the user entered
    double secPrice = price;

    // Record the price in the security's rate history
    int date = dateField.getDateInt();
    // The price entered is in the investment account's currency. It is moved into the root
    // currency before it is stored on the security. For example, a price of 20 with a rate of 1.5
    // stores 30.
    if(!investAccount.getCurrencyType().equals(rootAccount.getCurrencyType())) {
      // If the price was not created in the same currency as the rate table
      // then we need to do some conversions to keep the rate table the same.
      double newRate = CurrencyUtil.getUserRate(investAccount.getCurrencyType(), rootAccount.getCurrencyType());
      secPrice *= newRate;
    }

    long longDate = Util.convertIntDateToLong(date).getTime();
    // The current rate moves only when this transaction is newer than the last recorded price
    // date, so a back-dated trade does not replace a newer price. A price_date tag that is not
    // numeric makes parseLong throw here.
    if(security.getTag("price_date") == null ||
        Long.parseLong(security.getTag("price_date")) < longDate) {
      security.setUserRate(1.0 / secPrice);
      // also record the date that the price was changed for
      security.setTag("price_date", String.valueOf(longDate));
    }

    boolean needSnapshot = true;
    // Only one snapshot is kept per date. An existing snapshot for this date is left as it is, not
    // overwritten with this trade's price.
    for(int i = security.getSnapshotCount() - 1; i >= 0; i--) {
      CurrencyType.Snapshot snap = security.getSnapshot(i);
      if(date == snap.getDateInt()) {
        needSnapshot = false;
        break;
      }
    }

    if(needSnapshot)
      security.setSnapshotInt(date, 1.0 / secPrice);

    // Set the transaction price
    price = CurrencyTable.getRawRate(securityAccount.getCurrencyType(), investAccount.getCurrencyType(), 1.0 / price);

    // Now set the actual split amounts
    stockTxn.setAccount(securityAccount);
    String desc = getDescriptionForTxn(numShares, txnType);
    stockTxn.setAmount(numShares, price, shareValue);

    // lastly, check allocated shares and set cost_basis tag
    if((!((SecurityAccount)securityAccount).getUsesAverageCost()) && allocated) {
      stockTxn.setTag("cost_basis", sellTag);
    }

    origTxn.setTransferType(txnType);
    // Generated descriptions fill only blank ones, so text the user typed is kept.
    if(commissionTxn != null && commissionTxn.getDescription().trim().length() <= 0)
      commissionTxn.setDescription(desc);
    if(stockTxn != null && stockTxn.getDescription().trim().length() <= 0)
      stockTxn.setDescription(desc);
    if(origTxn.getDescription().trim().length() <= 0)
      origTxn.setDescription(desc);
    TxnUtil.setSecurityPart(stockTxn);
    TxnUtil.setCommissionPart(commissionTxn);

    super.commitEdits();
  }

  public
  StreamTable
  saveEdits()
  {
    StreamTable st = new StreamTable();
    if(this.dateField.getDate() != null)
      st.put("intdate", this.dateField.getDateInt());
    if(this.prefs.getBoolSetting("gen.separate_tax_date", false))
      if(this.taxDateField.getDate() != null)
        st.put("inttax_date", this.taxDateField.getDateInt());
    if(getSelectedSecurity() != null)
      st.put("security", getSelectedSecurity().getAccountNum());
    st.put("shares", this.numSharesField.getValue());
    // The price is saved as the text in the field, while the other entries are saved as parsed
    // values.
    st.put("price", this.priceField.getText());
    st.put("commission", this.commissionField.getValue());
    if(this.commissionAcctChoice.getSelectedAccount() != null)
      st.put("commission_acct", this.commissionAcctChoice.getSelectedAccount().getAccountNum());
    return st;
  }

  public
  void
  setEdits(StreamTable st)
  {
    if(st == null)
      return;
    Enumeration e = st.keys();
    while(e.hasMoreElements()) {
      Object obj = e.nextElement();
      if(obj.equals("commission"))
        this.commissionField.setValue(st.getLong("commission", 0L));
      if(obj.equals("price"))
        this.priceField.setText(st.getStr("price", "0" + dec + "0"));
      if(obj.equals("intdate"))
        this.dateField.setDateInt(st.getInt("intdate", 0));
      // The tax date is restored only while separate tax dates are turned on.
      if(obj.equals("inttax_date"))
        if(this.prefs.getBoolSetting("gen.separate_tax_date", false))
          this.taxDateField.setDateInt(st.getInt("inttax_date", 0));
      if(obj.equals("commission_acct"))
        this.commissionAcctChoice.setSelectedAccountItem(this.rootAccount.getAccountById(st.getInt(obj, 0)));
      if(obj.equals("security"))
        this.securityChoice.setSelectedAccountItem(this.rootAccount.getAccountById(st.getInt(obj, 0)));
      if(obj.equals("shares"))
        numSharesField.setValue(st.getLong(obj, 0L));
    }
  }
}
