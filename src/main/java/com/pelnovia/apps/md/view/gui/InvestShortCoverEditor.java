/*
 * Edits a short-sale or cover transaction: the number of shares, the price, and an optional
 * commission with its account and exchange rate. populateFields reads the security split and
 * commission split of workingTxn into the fields. commitEdits writes them back as splits of
 * origTxn, may change a new transaction into a buy/sell, and updates the security's current price
 * and dated price snapshots. The covering flag flips the sign of the share count in both
 * directions. saveEdits and setEdits copy the field values to and from a StreamTable.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.StreamTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/** The editor used for both shorting and covering positions. */
public class InvestShortCoverEditor extends InvestTxnEditor implements ItemListener {
   /**
    * False means shorting. When covering, the entered share count is negated before it is booked,
    * and populateFields shows the split value as it is instead of negated.
    */
   private boolean covering = false;
   private JLabel numSharesLabel;
   private JCurrencyField numSharesField;
   private JLabel priceLabel;
   private JRateField priceField;
   private JLabel commissionLabel;
   private JCurrencyField commissionField;
   private RateEditor commissionRateField;
   private AccountChoice commissionAcctChoice;
   private CurrencyTable currTable;
   private char dec;

   public InvestShortCoverEditor(PelnoviaGUI mdGUI, InvestmentAccount investAccount) {
      super(mdGUI, investAccount);
      UserPreferences prefs = mdGUI.getMain().getPreferences();
      this.dec = prefs.getDecimalChar();
      // The grouping character is the other separator: decimal ',' gives '.', any other decimal
      // character gives ','.
      char groupChar = this.dec == ',' ? '.' : ',';
      RootAccount rootAccount = investAccount.getRootAccount();
      this.currTable = rootAccount.getCurrencyTable();
      this.numSharesLabel = new JLabel(" ", SwingConstants.RIGHT);
      this.priceLabel = new JLabel(" ", SwingConstants.RIGHT);
      this.commissionLabel = new JLabel(" ", SwingConstants.RIGHT);
      this.commissionAcctChoice = new AccountChoice(rootAccount, mdGUI);
      this.commissionAcctChoice.setShowExpenseAccounts(true);
      this.commissionAcctChoice.setCompactMode(true);
      this.commissionRateField = new RateEditor(mdGUI.getMain(), rootAccount.getCurrencyTable());
      this.numSharesField = new JCurrencyField(investAccount.getCurrencyType(), rootAccount.getCurrencyTable(), this.dec, groupChar);
      this.numSharesField.setAllowQuickDecimal(false);
      this.numSharesField.updatePreferences(mdGUI.getPreferences());
      this.priceField = new JRateField(10, this.dec);
      this.commissionField = new JCurrencyField(investAccount.getCurrencyType(), rootAccount.getCurrencyTable(), this.dec, groupChar);
      this.commissionField.updatePreferences(mdGUI.getPreferences());
      int y = 0;
      this.addField("sec_num_shares", this.numSharesField);
      this.addField("sec_price", this.priceField);
      this.newSeparatedColumn("sec_commission");
      this.addField("txn_amount", this.commissionField);
      this.addField(null, this.commissionAcctChoice);
      this.addField(null, this.commissionRateField);
      // The listener is added after the fields exist, and the calls that follow set the labels and
      // the commission enable/rate state for the starting account choice.
      this.commissionAcctChoice.addItemListener(this);
      this.setLabels();
      this.commissionAcctSelected();
   }

   public void setCovering(boolean newCovering) {
      this.covering = newCovering;
   }

   public void itemStateChanged(ItemEvent evt) {
      this.commissionAcctSelected();
   }

   /**
    * Only for an unsaved transaction (id below zero) does picking a security preset the price to
    * 1/rate between the investment and security currencies and run the base handling. A zero rate
    * is replaced by 0.01, giving a price of 100 rather than a division by zero.
    */
   protected void securitySelected() {
      if (this.securityChoice != null) {
         Account secAcct = this.securityChoice.getSelectedAccount();
         if (secAcct != null) {
            if (this.origTxn != null) {
               if (this.origTxn.getTxnId() < 0L) {
                  double rate = CurrencyTable.getUserRate(this.investAccount.getCurrencyType(), secAcct.getCurrencyType());
                  if (rate == 0.0D) {
                     rate = 0.01D;
                  }

                  this.priceField.setValue(1.0D / rate);
                  super.securitySelected();
               }
            }
         }
      }
   }

   /**
    * With no commission account, both commission fields are disabled and the rate is an identity
    * rate of 1. With accounts in different currencies, the rate field is filled from the user rate
    * on the entered date and enabled. With the same currency, or either currency null, it is fixed
    * at 1 and disabled.
    */
   private void commissionAcctSelected() {
      Account commissionAcct = this.commissionAcctChoice.getSelectedAccount();
      CurrencyType investCurr = this.investAccount.getCurrencyType();
      if (commissionAcct == null) {
         this.commissionField.setEnabled(false);
         this.commissionRateField.setEnabled(false);
         this.commissionRateField.setValue(investCurr, investCurr, 1.0D);
      } else {
         CurrencyType commCurr = commissionAcct.getCurrencyType();
         if (investCurr != commCurr && investCurr != null && commCurr != null) {
            this.commissionRateField.getValue();
            long date = this.dateField.getDate().getTime();
            double newValue = CurrencyTable.getUserRate(investCurr, commCurr, date);
            this.commissionRateField.setValue(investCurr, commCurr, newValue);
            this.commissionRateField.setEnabled(true);
         } else {
            this.commissionRateField.setValue(investCurr, investCurr, 1.0D);
            this.commissionRateField.setEnabled(false);
         }

         this.commissionField.setEnabled(true);
      }

   }

   public void goneAway() {
      this.commissionAcctChoice.goneAway();
      super.goneAway();
   }

   protected void setLabels() {
      super.setLabels();
      // The null checks let this run before the constructor has created the labels.
      if (this.numSharesLabel != null) {
         this.numSharesLabel.setText(this.mdGUI.getStr("sec_num_shares"));
      }

      if (this.priceLabel != null) {
         this.priceLabel.setText(this.mdGUI.getStr("sec_price"));
      }

      if (this.commissionLabel != null) {
         this.commissionLabel.setText(this.mdGUI.getStr("sec_commission"));
      }

   }

   /**
    * The security account comes from the security split, or from the selected security when there
    * is none. With no commission split, the default commission account is chosen and the amount
    * set to 0.
    */
   protected void populateFields() {
      Account fromAccount = this.workingTxn.getAccount();
      SplitTxn stockTxn = TxnUtil.getSecurityPart(this.workingTxn);
      SplitTxn commissionTxn = TxnUtil.getCommissionPart(this.workingTxn);
      Account stockAcct = null;
      if (stockTxn != null) {
         stockAcct = stockTxn.getAccount();
      }

      if (stockAcct == null) {
         stockAcct = this.getSelectedSecurity();
      }

      if (commissionTxn == null) {
         this.commissionAcctChoice.selectDefaultItem();
         this.commissionAcctSelected();
         this.commissionField.setValue(0L);
      } else {
         this.commissionAcctChoice.setSelectedAccountItem(commissionTxn.getAccount());
         this.commissionAcctSelected();
         this.commissionField.setValue(commissionTxn.getValue());
      }

      this.numSharesField.setCurrencyType(this.getSelectedSecurity().getCurrencyType());
      double rate;
      // A new position shows 0 shares and a price of 1/rate; a zero rate becomes 0.0001, so the
      // price shows 10000. An existing split shows its value, negated when shorting, and its own
      // rate converted to a user rate.
      if (stockTxn == null) {
         this.numSharesField.setValue(0L);
         rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType());
         if (rate == 0.0D) {
            rate = 1.0E-4D;
         }

         this.priceField.setValue(1.0D / rate);
      } else {
         this.numSharesField.setValue(!this.covering ? -stockTxn.getValue() : stockTxn.getValue());
         rate = stockTxn.getRate();
         rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType(), rate);
         if (rate == 0.0D) {
            rate = 1.0E-4D;
         }

         this.priceField.setValue(1.0D / rate);
      }

   }

   public void commitEdits() {
      Account securityAccount = this.securityChoice.getSelectedAccount();
      Account investAccount = this.origTxn.getAccount();
      String txnType = "xfrtp_shortcover";
      SplitTxn stockTxn = null;
      SplitTxn commissionTxn = null;

      SplitTxn split;
      Account splitAcct;
      // The first split in the selected security becomes the stock split; any split in an expense
      // account is taken as the commission, and the last such split wins.
      for(int i = 0; i < this.origTxn.getSplitCount(); ++i) {
         split = this.origTxn.getSplit(i);
         splitAcct = split.getAccount();
         if (stockTxn == null && splitAcct == this.getSelectedSecurity()) {
            stockTxn = split;
         } else if (splitAcct instanceof ExpenseAccount) {
            commissionTxn = split;
         }
      }

      long originalShares = stockTxn == null ? 0L : stockTxn.getValue();
      long numShares = this.numSharesField.getValue();
      long originalShareBal = securityAccount.getBalance();
      if (this.covering) {
         numShares = -numShares;
      }

      // Worked case: holding -100 shares (short), a new cover of 150 gives numShares -150 and
      // newShareBal -100 - 0 + 150 = 50. That is the over-cover case, so numShares is clamped to
      // -100, covering exactly 100.
      long newShareBal = originalShareBal - originalShares - numShares;
      // These checks apply only to new transactions. Covering while long (e.g. balance 50, cover
      // 20) becomes a buy/sell. Shorting while long is clamped to the held shares, e.g. 80 becomes
      // 50, and also becomes a buy/sell.
      if (this.origTxn.getTxnId() < 0L) {
         if (originalShareBal < 0L && newShareBal > 0L && numShares < 0L) {
            this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_overcover_msg"));
            numShares = originalShareBal;
         } else if (originalShareBal > 0L && numShares < 0L) {
            this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_positivecover_msg"));
            txnType = "xfrtp_buysell";
         } else if (originalShareBal > 0L && numShares > 0L) {
            this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_positiveshort_msg"));
            numShares = Math.min(originalShareBal, numShares);
            txnType = "xfrtp_buysell";
         }
      }

      // A missing stock split is created with zero amount and rate 1, then filled in below.
      if (stockTxn == null) {
         stockTxn = new SplitTxn(this.origTxn, 0L, 1.0D, securityAccount, "", -1L, AbstractTxn.STATUS_UNRECONCILED);
         this.origTxn.addSplit(stockTxn);
      }

      double rate;
      long dollarVal;
      // A nonzero commission needs an account, otherwise a NullPointerException is thrown. A zero
      // commission removes any existing commission split.
      if (this.commissionField.getValue() != 0L) {
         Account commissionAcct = this.commissionAcctChoice.getSelectedAccount();
         if (commissionAcct == null) {
            throw new NullPointerException();
         }

         if (commissionTxn == null) {
            commissionTxn = new SplitTxn(this.origTxn, 0L, 1.0D, commissionAcct, "", -1L, AbstractTxn.STATUS_UNRECONCILED);
            this.origTxn.addSplit(commissionTxn);
         }

         commissionTxn.setAccount(commissionAcct);
         CurrencyType otherCurrency = commissionAcct.getCurrencyType();
         // Same-currency commissions force rate 1. The amount is converted by dividing by the
         // rate, e.g. 1000 at rate 1 gives 1000, and both values are negated before the adjusted
         // rate is stored.
         rate = CurrencyTable.getRawRate(otherCurrency, investAccount.getCurrencyType(), this.commissionRateField.getValue());
         if (commissionAcct.getCurrencyType() == investAccount.getCurrencyType()) {
            rate = 1.0D;
         }

         long commissionAmt = this.commissionField.getValue();
         dollarVal = Math.round((double)commissionAmt / rate);
         commissionAmt = -commissionAmt;
         dollarVal = -dollarVal;
         rate = Util.getAdjustedRate(dollarVal, commissionAmt, rate);
         commissionTxn.setParentAmount(rate, commissionAmt);
      } else if (commissionTxn != null) {
         this.origTxn.removeSplit(commissionTxn);
      }

      // A zero price is replaced by 0.0001 so that 1/price stays finite.
      double price = this.priceField.getValue();
      if (price == 0.0D) {
         price = 1.0E-4D;
      }

      CurrencyType security = securityAccount.getCurrencyType();
      double secPrice = price;
      long date = Util.stripTimeFromDate(this.dateField.getDate()).getTime();
      // The price is converted into the root currency when the investment account uses another
      // currency, e.g. price 20 at rate 1.5 becomes 30.
      if (!investAccount.getCurrencyType().equals(this.rootAccount.getCurrencyType())) {
         rate = CurrencyTable.getUserRate(investAccount.getCurrencyType(), this.rootAccount.getCurrencyType());
         secPrice = rate * secPrice;
      }

      // The security's user rate (1/price) is replaced only when no price date is stored or the
      // stored date is not later than this transaction's date, so an older-dated entry does not
      // overwrite a newer price.
      if (security.getTag("price_date") == null || Long.parseLong(security.getTag("price_date")) <= date) {
         security.setUserRate(1.0D / secPrice);
         security.setTag("price_date", String.valueOf(date));
      }

      boolean needSnapshot = true;

      // Scans snapshots from last to first for one on the same day; a new snapshot is added only
      // when none exists for that date.
      for(int i = security.getSnapshotCount() - 1; i >= 0; --i) {
         CurrencyType.Snapshot snap = security.getSnapshot(i);
         if (date == Util.stripTimeFromDate(snap.getDate())) {
            needSnapshot = false;
            break;
         }
      }

      if (needSnapshot) {
         security.setSnapshot(date, 1.0D / secPrice);
      }

      // The price becomes the raw rate between the security and investment currencies, and the
      // split's amount is the share count divided by that rate.
      price = CurrencyTable.getRawRate(securityAccount.getCurrencyType(), investAccount.getCurrencyType(), 1.0D / price);
      stockTxn.setAccount(securityAccount);
      dollarVal = Math.round((double)numShares / price);
      price = Util.getAdjustedRate(dollarVal, numShares, price);
      stockTxn.setParentAmount(price, dollarVal);
      // The generated description fills in only the blank descriptions of the parent and its
      // splits.
      String desc = this.getDescriptionForTxn(-numShares, txnType);
      this.origTxn.setTransferType(txnType);
      if (commissionTxn != null && commissionTxn.getDescription().trim().length() <= 0) {
         commissionTxn.setDescription(desc);
      }

      if (stockTxn != null && stockTxn.getDescription().trim().length() <= 0) {
         stockTxn.setDescription(desc);
      }

      if (this.origTxn.getDescription().trim().length() <= 0) {
         this.origTxn.setDescription(desc);
      }

      // commissionTxn may be null here when there is no commission.
      TxnUtil.setSecurityPart(stockTxn);
      TxnUtil.setCommissionPart(commissionTxn);
      super.commitEdits();
   }

   /**
    * Dates and the selected accounts are stored only when set, and the tax date only when separate
    * tax dates are enabled. The price is kept as text, so whatever was typed is restored exactly.
    */
   public StreamTable saveEdits() {
      StreamTable st = new StreamTable();
      if (this.dateField.getDate() != null) {
         st.put("intdate", this.dateField.getDateInt());
      }

      if (this.prefs.getBoolSetting("gen.separate_tax_date", false) && this.taxDateField.getDate() != null) {
         st.put("inttax_date", this.taxDateField.getDateInt());
      }

      if (this.getSelectedSecurity() != null) {
         st.put("security", this.getSelectedSecurity().getAccountNum());
      }

      st.put("shares", this.numSharesField.getValue());
      st.put("price", this.priceField.getText());
      st.put("commission", this.commissionField.getValue());
      if (this.commissionAcctChoice.getSelectedAccount() != null) {
         st.put("commission_acct", this.commissionAcctChoice.getSelectedAccount().getAccountNum());
      }

      return st;
   }

   /**
    * Only keys present in the table are applied, and a null table changes nothing. A missing price
    * falls back to "0" + decimal char + "0", e.g. "0.0" when the decimal char is '.'. Accounts are
    * looked up by stored id, with 0 as the default.
    */
   public void setEdits(StreamTable st) {
      if (st != null) {
         Enumeration e = st.keys();

         while(e.hasMoreElements()) {
            Object obj = e.nextElement();
            if (obj.equals("commission") && st.get(obj) != null) {
               this.commissionField.setValue(st.getLong("commission", 0L));
            }

            if (obj.equals("price") && st.get(obj) != null) {
               this.priceField.setText(st.getStr("price", "0" + this.dec + "0"));
            }

            if (obj.equals("intdate")) {
               this.dateField.setDateInt(st.getInt("intdate", 0));
            }

            if (obj.equals("inttax_date")) {
               if (this.prefs.getBoolSetting("gen.separate_tax_date", false)) {
                  this.taxDateField.setDateInt(st.getInt("inttax_date", 0));
               }
            }

            if (obj.equals("commission_acct")) {
               this.commissionAcctChoice.setSelectedAccountItem(this.rootAccount.getAccountById(st.getInt(obj, 0)));
            }

            if (obj.equals("security")) {
               this.securityChoice.setSelectedAccountItem(this.rootAccount.getAccountById(st.getInt(obj, 0)));
            }

            if (obj.equals("shares") && st.get(obj) != null) {
               this.numSharesField.setValue(st.getLong(obj, 0L));
            }
         }
      }

   }
}
