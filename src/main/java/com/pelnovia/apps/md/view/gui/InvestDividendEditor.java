/*
 * Edits a dividend transaction in an investment account: an amount with its income account and
 * exchange rate, plus an optional reinvestment described by a price per share and a share count.
 * populateFields loads the fields from workingTxn, and document listeners keep amount, price and
 * shares consistent as the user types. commitEdits writes the income split and the security split
 * into origTxn, may record a new security price and snapshot, and remembers the reinvest choice
 * and income account on the security for later new transactions. saveEdits and setEdits copy the
 * field state to and from a StreamTable. The autoUpdateFields and updating flags stop
 * recalculation during loading and while the listeners change fields themselves.
 */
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
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.StreamTable;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.JCheckBox;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * UI for dividends in investment account
 */
public class InvestDividendEditor extends InvestTxnEditor implements
    ItemListener,
    FocusListener,
    DocumentListener {

  /**
   * Parameter key on the security account holding the last reinvest choice. commitEdits writes it,
   * and securitySelected and populateFields read it back only for new transactions.
   */
  public static final String REINVEST_DIV_PARAM = "invst.reinv_divs";

  /**
   * Parameter key on the security account holding the id of the income account last used.
   * commitEdits writes it only when the dividend is nonzero, and securitySelected and
   * selectDefaultDivAcct read it.
   */
  public static final String DIVIDEND_ACCT_ID = "invst.div_incacct_id";

  private InvestmentAccount investAcct;

  private JRateField priceField;
  private JCurrencyField shareField;
  private JCurrencyField amountField;
  private AccountChoice dividendAcctChoice;
  private RateEditor rateField;
  private JCheckBox reinvestCheckBox;
  private CurrencyTable currTable = null;
  /**
   * dec is the user's decimal character, used to build the fields and the default price text in
   * setEdits.
   */
  private char dec, com2;
  /**
   * Mirrors the reinvest checkbox. inputCheck, commitEdits and saveEdits read this flag, not the
   * checkbox.
   */
  private boolean reinvest = false;
  /**
   * False while populateFields fills the fields, so the document listeners and shareCalculation do
   * not recompute values from half-loaded data.
   */
  private boolean autoUpdateFields = true;


  /***************************************************************************
   * Constructor
   */
  public InvestDividendEditor(PelnoviaGUI gui,
                              InvestmentAccount investAccount) {
    super(gui, investAccount);
    UserPreferences prefs = gui.getMain().getPreferences();

    /** Get Prefs **/
    char com1;
    dec = prefs.getDecimalChar();
    // The grouping character is the other of '.' and ','. With dec ',' it is '.', and otherwise it
    // is ','.
    com1 = (dec == ',' ? '.' : ',');
    RootAccount root = investAccount.getRootAccount();
    currTable = root.getCurrencyTable();
    investAcct = investAccount;

    /** Create components and add to screen **/
    dividendAcctChoice = new AccountChoice(root, gui);
    dividendAcctChoice.setShowIncomeAccounts(true);
    dividendAcctChoice.setCompactMode(true);
    reinvestCheckBox = new JCheckBox(gui.getStr("reinvest"), reinvest);
  	reinvestCheckBox.setOpaque(false);

    amountField = new JCurrencyField(investAccount.getCurrencyType(), root
        .getCurrencyTable(), dec, com1);
    amountField.updatePreferences(gui.getPreferences());

    priceField = new JRateField(dec);
    shareField = new JCurrencyField(investAccount.getCurrencyType(),
        root.getCurrencyTable(), dec, com1);
    shareField.setAllowQuickDecimal(false);
    shareField.updatePreferences(gui.getPreferences());
    rateField = new RateEditor(gui.getMain(), root.getCurrencyTable());

    int y = 0;

    /** Add components **/
    newColumn();
    addField("sec_amount", amountField);
    addField("income_acct", dividendAcctChoice);
    addField(null, rateField);
    // The second column holds the reinvestment controls: the checkbox, the price and the share
    // count.
    newSeparatedColumn(null);
    addField(null, reinvestCheckBox);
    addField("sec_price_share", priceField);
    addField("sec_shares", shareField);

    /** Add listeners **/
    dividendAcctChoice.addItemListener(this);
    reinvestCheckBox.addItemListener(this);
    amountField.addFocusListener(this);
    priceField.addFocusListener(this);
    // All three numeric documents share one listener, so an edit to any of them recalculates one
    // of the others through insertUpdate.
    shareField.getDocument().addDocumentListener(this);
    priceField.getDocument().addDocumentListener(this);
    amountField.getDocument().addDocumentListener(this);

    /** Set labels **/
    setLabels();

    /** Initialise UI **/
    dividendAcctSelected();
  }

  /***************************************************************************
   * Listen for actions
   */
  public void itemStateChanged(ItemEvent evt) {
    // Income account changes refresh the rate field. Checkbox changes refresh the reinvest state.
    if (evt.getSource() == dividendAcctChoice)
      dividendAcctSelected();
    else

    if (evt.getSource() == reinvestCheckBox)
      checkBoxChanged();
  }

  /***************************************************************************
   * Toggle reinvest of dividends
   */
  private void checkBoxChanged() {
    // Share and price fields are editable only when reinvesting. The share count is then
    // recomputed from amount and price.
    reinvest = reinvestCheckBox.isSelected();
    shareField.setEnabled(reinvest);
    priceField.setEnabled(reinvest);
    shareCalculation();
  }

  /***************************************************************************
   * If a new security is selected, fill in new price and shares purchased
   */
  @Override
  public void securitySelected() {
    // Without a working transaction there is nothing to fill, so the method returns.
    if (workingTxn == null)
      return;

    Account fromAccount = workingTxn.getAccount();
    SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
    Account stockAcct = null;
    if (stockTxn != null)
      stockAcct = stockTxn.getAccount();
    
    if (stockAcct == null)
      stockAcct = getSelectedSecurity();
    
    SecurityAccount stkAcct = (SecurityAccount) stockAcct;

    // With no security split yet, the price is the inverse of the current user rate between the
    // investment and security currencies; a rate of 0.04 gives a price of 25. A zero rate gives
    // price 0 rather than dividing by zero.
    if (stockTxn == null) {
      double newPrice = currTable
          .getUserRate(investAccount.getCurrencyType(), stkAcct
              .getCurrencyType());
      if (newPrice != 0)
        priceField.setValue(1 / newPrice);
      else
        priceField.setValue(0);
    }
    else {
      // For an existing split, the split's stored rate is converted through the currency table and
      // then inverted the same way.
      double rate = stockTxn.getRate();
      rate = currTable.getUserRate(fromAccount.getCurrencyType(), stockAcct
          .getCurrencyType(), rate);
      if (rate != 0)
        priceField.setValue(1 / rate);
      else
        priceField.setValue(0);
    }
    shareField.setCurrencyType(getSelectedSecurity().getCurrencyType());
    double price = priceField.getValue();
    // Shares are amount divided by price; 100.00 at a price of 25 gives 4 shares. With a zero
    // price the share field is left unchanged.
    if (price != 0.0) {
      double amt = investAccount.getCurrencyType().getDoubleValue(
          amountField.getValue());
      shareField.setValue(shareField.getCurrencyType().getLongValue(
          amt / price));
    }
    // Only for a new transaction (negative id) outside online mode, the security's remembered
    // reinvest choice and income account replace the current selections. An id of -1 or less means
    // none is stored.
    if (stkAcct != null && workingTxn.getTxnId() < 0
        && !getOnlineMode()) {
      reinvestCheckBox.setSelected(stkAcct.getBooleanParameter(
          REINVEST_DIV_PARAM, reinvestCheckBox.isSelected()));
      int divAcctID = stkAcct.getIntParameter(DIVIDEND_ACCT_ID, -1);
      if (divAcctID > 0) {
        Account acct = rootAccount.getAccountById(divAcctID);
        if (acct != null && dividendAcctChoice.isAccountViewable(acct)) {
          dividendAcctChoice.setSelectedAccountItem(acct);
          dividendAcctSelected();
        }
      }
      // Syncs the reinvest flag and field states with the restored checkbox and recomputes shares.
      checkBoxChanged();
    }
    super.securitySelected();
  }

  /***************************************************************************
   * Checks validity of fields before continuing
   */
  @Override
  public boolean inputCheck() {
    // A zero or negative price is rejected, but only when reinvesting.
    if (reinvest && priceField.getValue() <= 0.0) {
      // A non-positive price is rejected only when reinvesting, since the price is unused
      // otherwise.
      mdGUI.showErrorMessage(mdGUI.getStr("zero_value"));
      return false;
    }
    return true;
  }

  /***************************************************************************
   * If a new dividend account is selected, update the rate field
   */
  private void dividendAcctSelected() {
    Account dividendAcct = dividendAcctChoice.getSelectedAccount();
    // With no income account, neither amount nor rate can be entered.
    if (dividendAcct == null) {
      amountField.setEnabled(false);
      rateField.setEnabled(false);
    }
    else {
      CurrencyType investCurr = investAccount.getCurrencyType();
      CurrencyType divCurr = dividendAcct.getCurrencyType();
      // When both currencies are known and differ, the rate is loaded from the currency table for
      // the transaction date and made editable.
      if (investCurr != divCurr && investCurr != null && divCurr != null) {
        rateField.getValue();
        long date = dateField.getDate().getTime();
        
        double newValue = currTable.getUserRate(divCurr, investCurr, date);
        rateField.setValue(divCurr, investCurr, newValue);
        rateField.setEnabled(true);
      }
      else {
        // Same currency, or a missing one, fixes the rate at 1.0 and locks the editor.
        rateField.setEnabled(false);
        rateField.setValue(investCurr, investCurr, 1.0);
      }
      amountField.setEnabled(true);
    }
  }

  /***************************************************************************
   * Release the dividend account chooser
   */
  @Override
  public void goneAway() {
    // Releases the income account chooser before the base editor goes away.
    dividendAcctChoice.goneAway();
    super.goneAway();
  }

  /***************************************************************************
   * Set text for labels
   */
  @Override
  protected void setLabels() {
    super.setLabels();
  }

  /***************************************************************************
   * Pick a dividend account
   */
  protected void selectDefaultDivAcct(SecurityAccount stkAcct) {
    // With no security, the chooser's default item is used. Otherwise the security's remembered
    // income account is tried first, falling back to the default when it is unset, missing or not
    // shown in the chooser.
    if (stkAcct == null) {
      dividendAcctChoice.selectDefaultItem();
      dividendAcctSelected();
    }
    else {
      int divAcctID = stkAcct.getIntParameter(DIVIDEND_ACCT_ID, -1);
      if (divAcctID > 0) {
        Account acct = rootAccount.getAccountById(divAcctID);
        if (acct != null && dividendAcctChoice.isAccountViewable(acct))
          dividendAcctChoice.setSelectedAccountItem(acct);
        else
          dividendAcctChoice.selectDefaultItem();
      }
      else
        dividendAcctChoice.selectDefaultItem();
      dividendAcctSelected();
    }
  }

  /***************************************************************************
   * Fill in information about the transaction in the GUI
   */
  @Override
  protected void populateFields() {
    // Turns off recalculation until all fields are loaded; it is turned back on at the end of this
    // method.
    autoUpdateFields = false;
    Account fromAccount = workingTxn.getAccount();
    SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
    SplitTxn divTxn = TxnUtil.getIncomePart(workingTxn);
    // The transaction counts as reinvested if it is tagged so, or if its security split carries a
    // nonzero share value or amount.
    reinvest = ((origTxn.getTag("reinvest", "false").equals("true")) || 
                (stockTxn != null && (stockTxn.getValue() != 0 || stockTxn.getParentAmount() != 0)));
    
    /** Get Security **/
    Account stockAcct = null;
    if (stockTxn != null)
      stockAcct = stockTxn.getAccount();
    if (stockAcct == null)
      stockAcct = getSelectedSecurity();
    SecurityAccount stkAcct = (SecurityAccount) stockAcct;

    /** If there is no income split, select the default dividend income acct **/
    if (divTxn == null) {
      // With no income split, a default income account is chosen and the dividend starts at zero.
      selectDefaultDivAcct(stkAcct);
     amountField.setValue(0);
    }
    else {
      dividendAcctChoice.setSelectedAccountItem(divTxn.getAccount());
      dividendAcctSelected();

      /** Fill in txn values **/
      amountField.setValue(divTxn.getParentAmount());
    }

    // Currency types are set after the values, so the amount and share fields use the investment
    // and security currencies.
    amountField.setCurrencyType(fromAccount.getCurrencyType());
    shareField.setCurrencyType(getSelectedSecurity().getCurrencyType());

    // Without a security split, the price comes from the security currency's own user rate, and
    // the share count starts at 0.
    if (stockTxn == null) {
      if (stkAcct.getCurrencyType().getUserRate() != 0)
        priceField.setValue(1 / stkAcct.getCurrencyType().getUserRate());
      else
        priceField.setValue(0);
      shareField.setValue(0);
    }
    else {
      // A zero stored rate stays zero and gives price 0. A nonzero rate is converted and inverted.
      double rate = stockTxn.getRate();
      if (rate != 0)
        rate = currTable.getUserRate(fromAccount.getCurrencyType(), stockAcct
            .getCurrencyType(), rate);
      if (rate == 0)
        priceField.setValue(0);
      else
        priceField.setValue(1 / rate);
      shareField.setValue(stockTxn.getValue());
    }

    // For new transactions outside online mode, the security's remembered choice overrides the
    // tag-based reinvest value, defaulting to the checkbox's current state.
    if (stkAcct != null && workingTxn.getTxnId() < 0
        && !getOnlineMode()) {
      reinvest = stkAcct.getBooleanParameter(REINVEST_DIV_PARAM,
          reinvestCheckBox.isSelected());
    }

    /** Init fields **/
    shareField.setEnabled(reinvest);
    priceField.setEnabled(reinvest);
    // Selecting the checkbox can fire itemStateChanged and checkBoxChanged, but shareCalculation
    // returns early because autoUpdateFields is still false, so the loaded share count survives.
    reinvestCheckBox.setSelected(reinvest);
    autoUpdateFields = true;
  }

  /***************************************************************************
   * Writes to the base transaction and sets its fields
   */
  @Override
  public void commitEdits() {
    // Edits are written to origTxn, not workingTxn.
    Account securityAccount = securityChoice
        .getSelectedAccount();
    Account investAccount = origTxn.getAccount();

    /** Get working txns **/
    SplitTxn stockTxn = TxnUtil.getSecurityPart(origTxn);
    SplitTxn divTxn = TxnUtil.getIncomePart(origTxn);

    /** Create wrapping stock txn if doesn't already exist **/
    if (stockTxn == null) {
      // A security split is always present after commit. A new one starts empty and is filled in
      // below.
      stockTxn = new SplitTxn(origTxn, 0, 1, securityAccount, "",
          -1, AbstractTxn.STATUS_UNRECONCILED);
      origTxn.addSplit(stockTxn);
    }

    /** Add or update income splits **/
    if (amountField.getValue() != 0) {
      // A nonzero dividend requires an income account. Without one a NullPointerException is
      // thrown.
      Account divAcct = dividendAcctChoice
          .getSelectedAccount();
      if (divAcct == null)
        throw new NullPointerException();
      // Remembers this income account on the security for later new dividends.
      securityAccount.setParameter(DIVIDEND_ACCT_ID, divAcct
          .getAccountNum());

      /** Add or update splits **/
      if (divTxn == null) {
        divTxn = new SplitTxn(origTxn, 0, 1, divAcct, "", -1,
            AbstractTxn.STATUS_UNRECONCILED);
        origTxn.addSplit(divTxn);
      }

      /** Update values **/
      divTxn.setAccount(divAcct);
      CurrencyType otherCurrency = divAcct.getCurrencyType();
      // The rate editor holds the income-to-investment rate. Its inverse is converted to the raw
      // rate for the split, and equal currencies force exactly 1.0.
      double rate = currTable.getRawRate(otherCurrency, investAccount
          .getCurrencyType(), 1 / rateField.getValue());
      if (otherCurrency == investAccount.getCurrencyType()) {
        rate = 1.0;
      }
      long divAmt = amountField.getValue();
      // Stores the dividend amount in investment currency together with the rate.
      divTxn.setParentAmount(rate, divAmt);
    }
    else {
      // A zero dividend drops any existing income split.
      if (divTxn != null)
        origTxn.removeSplit(divTxn);
    }

    stockTxn.setAccount(securityAccount);
    // Always remembers the reinvest choice on the security, even when not reinvesting.
    securityAccount.setParameter(REINVEST_DIV_PARAM, reinvest);

    /** Update prices **/

    double price = priceField.getValue();
    // The security's price is updated only for a reinvestment with a nonzero price.
    if (price != 0.0 && reinvest) {
      CurrencyType security = securityAccount.getCurrencyType();
      double secPrice = price;
      long date = Util.stripTimeFromDate(dateField.getDate()).getTime();
      // A price in a non-base investment currency is multiplied by that currency's user rate to
      // express it in the root currency.
      if (!investAccount.getCurrencyType().equals(
          rootAccount.getCurrencyType())) {
        double newRate = currTable.getUserRate(investAccount
            .getCurrencyType(), rootAccount.getCurrencyType());
        secPrice *= newRate;
      }

      // The current user rate is replaced only when no price date is stored or the stored date is
      // not later than this transaction's day. This way an older dividend does not overwrite a
      // newer price.
      if (security.getTag("price_date") == null
          || Long.parseLong(security.getTag("price_date")) <= date) {
        security.setUserRate(1 / secPrice);
        security.setTag("price_date", String.valueOf(date));
      }

      // Adds a price snapshot only if none exists for the same day. The search runs from the last
      // snapshot backward and stops at the first match.
      boolean needSnapshot = true;
      CurrencyType.Snapshot snap;
      for (int i = security.getSnapshotCount() - 1; i >= 0; i--) {
        snap = security.getSnapshot(i);
        if (date == Util.stripTimeFromDate(snap.getDate())) {
          needSnapshot = false;
          break;
        }
      }
      if (needSnapshot) security.setSnapshot(date, 1 / secPrice);
    }

    /** Update main txn stock amount **/
    if (price != 0) price = currTable.getRawRate(securityAccount
        .getCurrencyType(), investAccount.getCurrencyType(), 1 / price);
    
    /** Create or update stock split **/
    if (reinvest) {
      // A reinvestment stores the share count, the raw security rate and the dividend amount on
      // the security split.
      stockTxn.setAmount(shareField.getValue(), price, amountField.getValue());
    }
    else {
      // Without reinvestment the security split stays but holds zero shares and zero amount.
      stockTxn.setAmount(0, price, 0);
    }
    
    /** Set extra information for txn **/
    origTxn.setTag("reinvest", reinvest ? "true" : "false");
    origTxn.setTransferType("xfrtp_dividend");
    // Any split or main transaction with a blank description gets the standard dividend
    // description.
    String desc = getDescriptionForTxn(0, "xfrtp_dividend");
    if (divTxn != null && divTxn.getDescription().trim().length() <= 0)
      divTxn.setDescription(desc);
    if (stockTxn != null && stockTxn.getDescription().trim().length() <= 0)
      stockTxn.setDescription(desc);
    if (origTxn.getDescription().trim().length() <= 0)
      origTxn.setDescription(desc);

    /** Set section items in the transaction **/
    TxnUtil.setSecurityPart(stockTxn);
    // Marks the splits as this transaction's income and security parts before the base class
    // commits.
    TxnUtil.setIncomePart(divTxn);

    /** Do work **/
    super.commitEdits();
  }

  /***************************************************************************
   * Selects text when it gains focus
   */
  public void focusGained(FocusEvent evt) {
    // Selecting all text on focus lets a typed value replace the old one.
    if (evt.getSource() instanceof JTextComponent) {
      ((JTextComponent) evt.getSource()).selectAll();
    }
  }

  /***************************************************************************
   * Nothing to do when a field loses its focus
   */
  public void focusLost(FocusEvent evt) {
  }

  /***************************************************************************
   * Recalculate the shares, if necessary
   */
  private boolean updating = false;

  /**
   * Skipped while loading, and also while a recalculation is running, because setting a field from
   * here fires this listener again for that field.
   */
  public void insertUpdate(DocumentEvent e) {
    if (!autoUpdateFields)
      return;
    if (updating)
      return;
    updating = true;
    try {
      Document doc = e.getDocument();
      String docText = doc.getText(0, doc.getLength());

      // Editing shares recalculates the price from amount per share, converted between the
      // security and investment currencies. The price is left alone when shares are zero.
      if (doc == shareField.getDocument()) {
        long numShares = shareField.parseValue(docText);
        long amount = amountField.parseValue();
        double userPrice =  CurrencyUtil.getUserRate(
            shareField.getCurrencyType(), investAccount.getCurrencyType(),
            (double)amount / (double)numShares);
        if (numShares != 0)
          priceField.setValue(userPrice);
      }
      else if (doc == priceField.getDocument()) {
        // Editing the price recomputes shares. A zero price is replaced by 0.000001 to avoid
        // division by zero. Shares are kept when they already give the current amount, for example
        // 4 shares at 25 against an amount of 100.00.
        double userPrice = priceField.parseValue(docText);
        if (userPrice == 0.0)
          userPrice = 0.000001;
        CurrencyType invstCurr = investAccount.getCurrencyType();
        double amount = invstCurr.getDoubleValue(amountField
            .parseValue());
        long shares = shareField.parseValue();
        long calculatedAmount = invstCurr.getLongValue(shareField.getCurrencyType().getDoubleValue(shares) * userPrice);
        if (calculatedAmount != amountField.parseValue())
          shareField.setValue(shareField.getCurrencyType().getLongValue(amount / userPrice));
      }
      else if (doc == amountField.getDocument()) {
        // Editing the amount recomputes shares at the current price; 250.00 at a price of 50 gives
        // 5 shares. A zero price leaves the shares unchanged.
        double amt = amountField.getCurrencyType().getDoubleValue(amountField.parseValue());
        double userPrice = priceField.getValue();
        if (userPrice != 0.0)
          shareField.setValue(shareField.getCurrencyType().getLongValue(amt / userPrice));
      }
    }
    catch (Exception ex) {
      // Parse failures while typing are only printed. The finally block still clears the updating
      // flag, so later edits recalculate again.
      System.err.println("Invalid value: " + ex);
      return;
    }
    finally {
      updating = false;
    }
  }

  /**
   * Attribute changes do not alter the text, so nothing is recalculated.
   */
  public void changedUpdate(DocumentEvent e) {
  }

  public void removeUpdate(DocumentEvent e) {
    // Deleting text is handled the same way as typing it.
    insertUpdate(e);
  }

  /***************************************************************************
   * Update the shares based on the invested amount and purchase price
   */
  private void shareCalculation() {
    // Obeys the same two guards as the document listener.
    if (!autoUpdateFields)
      return;
    if (updating)
      return;
    double price = priceField.getValue();
    if (price != 0.0) {
      double amt = investAccount.getCurrencyType().getDoubleValue(amountField.getValue());
      shareField.setValue(shareField.getCurrencyType().getLongValue(amt / price));
    }
    else
      shareField.setValue(0);
  }

  /***************************************************************************
   * Save the current edits and return them in a StreamTable
   */
  @Override
  public StreamTable saveEdits() {
    // Saves the amount in raw units, the price as its typed text, and account ids rather than
    // account objects.
    StreamTable st = new StreamTable();

    st.put("dividend", amountField.getValue());
    st.put("price", priceField.getText());

    if (dividendAcctChoice.getSelectedAccount() != null)
      st.put("income_acct", dividendAcctChoice
          .getSelectedAccount().getAccountNum());

    st.put("reinvest", reinvest);

    if (dateField.getDate() != null)
      st.put("intdate", dateField.getDateInt());

    // The tax date is saved only when separate tax dates are enabled.
    if (prefs.getBoolSetting("gen.separate_tax_date", false)
        && taxDateField.getDate() != null)
      st.put("inttax_date", taxDateField.getDateInt());

    if (getSelectedSecurity() != null)
      st.put("security", getSelectedSecurity().getAccountNum());

    return st;
  }

  /***************************************************************************
   * Load edits from a StreamTable
   */
  @Override
  public void setEdits(StreamTable st) {
    // A null table leaves the fields untouched.
    if (st == null)
      return;

    Enumeration e = st.keys();
    while (e.hasMoreElements()) {
      Object obj = e.nextElement();

      // Keys are applied independently, in whatever order the table enumerates them. The presence
      // checks skip null values.
      if (obj.equals("dividend") && st.get(obj) != null)
        amountField.setValue(st.getLong("dividend", 0));

      // The fallback text is zero written with the user's decimal character, such as "0.0" or
      // "0,0".
      if (obj.equals("price") && st.get(obj) != null)
        priceField.setText(st.getStr("price", "0" + dec + "0"));

      if (obj.equals("intdate"))
        dateField.setDateInt(st.getInt("intdate", 0));

      if (obj.equals("inttax_date")
          && prefs.getBoolSetting("gen.separate_tax_date", false))
        taxDateField.setDateInt(st.getInt("inttax_date", 0));

      if (obj.equals("income_acct"))
        dividendAcctChoice.setSelectedAccountItem(rootAccount
            .getAccountById(st.getInt(obj, 0)));

      if (obj.equals("security"))
        securityChoice.setSelectedAccountItem(rootAccount
            .getAccountById(st.getInt(obj, 0)));

      // Changing the checkbox fires itemStateChanged, which updates the reinvest flag and the
      // enabled fields.
      if (obj.equals("reinvest"))
        reinvestCheckBox.setSelected(st.getBoolean(obj, false));
    }
  }
}
