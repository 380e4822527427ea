/*
 * Builds a security cost basis report from a configuration panel whose three radio buttons choose
 * all investment accounts, one investment account, or one security. getConfigPanel creates the
 * buttons and two choosers, setParameters restores a saved choice, and generate walks the chosen
 * accounts, calling showSecurityReport for each security sub-account to add transaction rows and a
 * running cost total. The acctCurr field must be set to the current investment account's currency
 * before any row builder runs, since all money columns are formatted with it. stateChanged keeps
 * the choosers' enabled state in step with the selected button.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Report engine for Security Cost Basis report
 */
public class CostBasisReport extends ReportGenerator implements ChangeListener {

	private JRadioButton allAcctsButton;
	private JRadioButton byInvAcctButton;
	private JRadioButton bySecButton;

	private AccountChoice invAcctList;
	private AccountChoice securityList;
    /**
     * Currency of the investment account whose rows are being built; generate assigns it before
     * each account's rows, and every row builder formats amounts with it.
     */
    private CurrencyType acctCurr;
    /**
     * Filled by findAllInvestAccounts; generate recreates it before each search in the
     * all-accounts and by-security modes so earlier results don't pile up.
     */
    private Vector<Account> invAccts = null;

  /** The name of the report displayed in the list */
  @Override
  public String getName() {
    return mdGUI.getStr("report_cost_basis");
  }

	/**
	 * Returns the cached panel unless reset is requested or none exists yet; a rebuild replaces
	 * every button and chooser, so listeners and selections from the old panel are dropped.
	 */
	protected synchronized JPanel getConfigPanel(boolean reset) {
		if (!reset && _configPanel != null) {
			return _configPanel;
		}
		setupConfigPanel(reset);
		
		// add the account range section
		ButtonGroup bg = new ButtonGroup();
		allAcctsButton = new JRadioButton(mdGUI.getStr("all_accts"), true);
		allAcctsButton.addChangeListener(this);
		bg.add(allAcctsButton);

    byInvAcctButton = new JRadioButton(mdGUI.getStr("report_account"), false);
    byInvAcctButton.addChangeListener(this);
    bg.add(byInvAcctButton);
    
		bySecButton = new JRadioButton(mdGUI.getStr("by_sec"), false);
		bySecButton.addChangeListener(this);
		bg.add(bySecButton);

    int y = 0;
    // The previous chooser is given goneAway before its reference is overwritten.
    if (invAcctList != null) invAcctList.goneAway();
    invAcctList = new AccountChoice(rootAccount, mdGUI);
    invAcctList.setShowInvestAccounts(true);
    invAcctList.selectDefaultAccount();
    invAcctList.setCompactMode(true);
   	// Starts disabled because the all-accounts button is the one selected at first.
   	invAcctList.setEnabled(false);

		// show each security only once
		Vector<CurrencyType> securities = new Vector<CurrencyType>();
    if (securityList != null) securityList.goneAway();
    securityList = new AccountChoice(rootAccount, mdGUI);
    securityList.setShowSecurityAccounts(true);
		// Walks from the last entry down, keeping the first entry seen for each currency type and
		// hiding later ones, so a security held in several investment accounts is listed once.
		for (int i=securityList.getItemCount() - 1; i >= 0; i--) {
			Account acct = securityList.getAccountAt(i);
			if (!securities.contains(acct.getCurrencyType()))
				securities.addElement(acct.getCurrencyType());
			else
				securityList.setShowAccount(acct, false);
		}
		securityList.setCompactMode(true);
    securityList.selectDefaultAccount();
   	securityList.setEnabled(false);
   	
   	// A mode button is disabled when its chooser has nothing to pick, so the mode can't be chosen
   	// with an empty list.
   	byInvAcctButton.setEnabled(invAcctList.getItemCount() > 0);
   	bySecButton.setEnabled(securityList.getItemCount() > 0);

    // Column 2 holds the buttons and column 3 the choosers; the all-accounts button spans both
    // columns on row 0, and the empty box on the last row takes the spare height through its
    // weight of 1.
    _configPanel.add(allAcctsButton, GridC.getc(2, y++).field().colspan(2));
    _configPanel.add(byInvAcctButton, GridC.getc(2, y).field().wx(0.0f));
    _configPanel.add(invAcctList, GridC.getc(3, y++).field());
    _configPanel.add(bySecButton, GridC.getc(2, y).field().wx(0.0f));
    _configPanel.add(securityList, GridC.getc(3, y++).field());
    _configPanel.add(Box.createVerticalBox(), GridC.getc(3, y).wy(1.0f));
		return _configPanel;
	}

	public void setParameters(StreamTable settings) {
  	boolean reset = checkForResetSignal(settings);
  	// Built first so the buttons and choosers exist before saved values are applied to them.
  	getConfigPanel(reset); 	// generate the GUI if necessary
  	// now check to see if there are defaults in the GUI that we're to import
  	StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
  	boolean found = false;

  	// The saved value is an account number; it is applied only if that account still exists under
  	// the root account.
  	if (loadedSettings.containsKey("inv_acct")) {
  		Account acct = rootAccount.getAccountById(loadedSettings.getInt("inv_acct", -1));
  		if (acct != null) {
				byInvAcctButton.setSelected(true);
				invAcctList.setEnabled(true);
				invAcctList.setSelectedAccount(acct);
				securityList.setEnabled(false);
				found = true;
  		}
  	}
  	
  	// Checked after the account key, so if both keys load, selecting bySecButton deselects
  	// byInvAcctButton through the shared ButtonGroup and the security choice wins.
  	if (loadedSettings.containsKey("security")) {
  		CurrencyType ctype = rootAccount.getCurrencyTable().
  			getCurrencyByIDString(loadedSettings.getStr("security", null));
  		if (ctype != null) {
				bySecButton.setSelected(true);
				invAcctList.setEnabled(false);
				securityList.setEnabled(true);
				// found is set only when a listed entry's currency equals the saved one; with no
				// match the earlier account result, if any, decides.
				for (int i=securityList.getItemCount() - 1; i >= 0; i--) {
					if (securityList.getAccountAt(i).getCurrencyType().equals(ctype)) {
						securityList.setSelectedAccountIndex(i);
						found = true;
						break;
					}
				}
			}
  	}

		// Re-applies the enabled state for whichever button ended up selected, falling back to all
		// accounts when nothing usable was loaded.
		if (!found) {
			allAcctsButton.setSelected(true);
			invAcctList.setEnabled(false);
			securityList.setEnabled(false);
		} else if (byInvAcctButton.isSelected()) {
			invAcctList.setEnabled(true);
			securityList.setEnabled(false);
		} else if (bySecButton.isSelected()) {
			invAcctList.setEnabled(false);
			securityList.setEnabled(true);
		}		
  }

   /**
    * Builds the cost basis report for all investment accounts, the selected
    * investment account or the selected security.
    */
  public Object generate()  {
    // set up the query
  	StreamTable config = new StreamTable();
    // Six columns; every RecordRow below is built with six cells to match.
    Report rpt = new Report(new String[] {mdGUI.getStr("table_column_account_action"),
    	mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_shares"),
    	mdGUI.getStr("table_column_amount"), mdGUI.getStr("table_column_cost_basis"),
    	mdGUI.getStr("table_column_running_total")});
	  rpt.setTitle(getName());
	  rpt.setColumnWeight(0, 7);
	  rpt.setColumnWeight(1, 5);
	  rpt.setColumnWeight(2, 5);
	  rpt.setColumnWeight(3, 5);
	  rpt.setColumnWeight(4, 5);
	  rpt.setColumnWeight(5, 5);
    setColumnWeightsFromWidths(rpt);  // set up the widths
    loadSettingsFromPreferences(); // load the settings from our preferences

    // The config keys written here match the ones setParameters reads, so the selection can be
    // restored later.
    if (byInvAcctButton.isSelected()) {
      config.put("inv_acct", invAcctList.getSelectedAccount().getAccountNum());
      Account parent = invAcctList.getSelectedAccount();
      acctCurr = parent.getCurrencyType();  // get the currency for printing
      rpt.addRow(getAccountRow(parent, false));
      long grandTotal = 0L;
      // Only direct sub-accounts of security type are reported; grandTotal sums each security's
      // final cost basis.
      for (int i = 0; i < parent.getSubAccountCount(); ++i) {
        if (parent.getSubAccount(i).getAccountType() != Account.ACCOUNT_TYPE_SECURITY)
          continue;
        grandTotal += showSecurityReport(rpt, 
        	(SecurityAccount)parent.getSubAccount(i));
      }
      rpt.addRow(getGrandTotalRow(parent, grandTotal));
    } else if (bySecButton.isSelected()) {
    	CurrencyType curr = securityList.getSelectedAccount().getCurrencyType();
      config.put("security", curr.getIDString());
      invAccts = new Vector<Account>();
      findAllInvestAccounts(rootAccount);
      Enumeration<Account> e = invAccts.elements();
      while (e.hasMoreElements()) {
        Account parent = e.nextElement();
        // The first matching security sub-account found from the end is reported and break stops
        // the scan, so each investment account yields at most one group; accounts without the
        // security add no rows, and this mode adds no grand total row.
        for (int i = parent.getSubAccountCount() - 1; i >= 0; --i) {
        	if (parent.getSubAccount(i).getAccountType() != Account.ACCOUNT_TYPE_SECURITY ||
        		!parent.getSubAccount(i).getCurrencyType().equals(curr))
        		continue;
  		    acctCurr = parent.getCurrencyType();  // get the currency for printing
          rpt.addRow(getAccountRow(parent, false));
          showSecurityReport(rpt, 
          	(SecurityAccount)parent.getSubAccount(i));
          break;
        }
      }
    } else {
      // Every investment account gets a header and a grand total row, even one with no securities,
      // whose grand total stays 0.
      invAccts = new Vector<Account>();
      findAllInvestAccounts(rootAccount);
      Enumeration<Account> e = invAccts.elements();
      while (e.hasMoreElements()) {
        Account parent = e.nextElement();
        acctCurr = parent.getCurrencyType();  // get the currency for printing
        rpt.addRow(getAccountRow(parent, false));
        long grandTotal = 0L;
        for (int i = parent.getSubAccountCount() - 1; i >= 0; --i) {
          if (parent.getSubAccount(i).getAccountType() != Account.ACCOUNT_TYPE_SECURITY)
            continue;
          grandTotal += showSecurityReport(rpt, 
          	(SecurityAccount)parent.getSubAccount(i));
        }
        rpt.addRow(getGrandTotalRow(parent, grandTotal));
      }
    }
	  storeReportSettings(config, rpt);
	  return rpt;
  }

  /**
   * Emits the security's header, transaction and total rows and returns its final cost basis, or 0
   * when the basis is invalid or there are no transactions.
   */
  private long showSecurityReport(Report rpt, SecurityAccount security) {
  	CurrencyType curr = security.getCurrencyType();
    TransactionSet tSet = rootAccount.getTransactionSet();
    TxnSet txnSet = tSet.getTransactionsForAccount(security);
    // The loop relies on this order: running totals and split adjustment use the gap from the
    // previous transaction's date to the current one.
    AccountUtil.sortTransactions(txnSet, 0);

    // An invalid basis yields a red error row and contributes 0 to the caller's grand total.
    if (!InvestUtil.isCostBasisValid(security)) {
    	rpt.addRow(getErrorRow(security));
    	rpt.addRow(RecordRow.BLANK_ROW);
    	return 0L;
    }

    // With no transactions the header row itself shows a zero total.
    if (txnSet.getSize() == 0) {
      rpt.addRow(getAccountRow(security, true));
    	rpt.addRow(RecordRow.BLANK_ROW);
    	return 0L;
    }

    rpt.addRow(getAccountRow(security, false));
    
    long total = 0L;
    long totalShares = 0L;
    // lastDate and totalShares start at 0, so the first split adjustment has no held shares to
    // rescale.
    int lastDate = 0;
    for (int i = 0; i < txnSet.getSize(); ++i) {
      boolean isBuy = true;
      int date = 0;
      long shares = 0L;
      long amount = 0L;

      AbstractTxn absTxn = txnSet.getTxn(i);
      SplitTxn split = null;
      String type = absTxn.getParentTxn().getTransferType();
			// For buy/sell transfers a negative parent amount on the security part marks a buy and
			// a positive one a sell; zero leaves isBuy true.
			if (type.equals("xfrtp_buysell") ||
	      type.equals("xfrtp_buysellxfr")) {
	      split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
	      if (split.getParentAmount() < 0)
	        isBuy = true;
	      else if (split.getParentAmount() > 0)
	        isBuy = false;
			} else if (type.equals("xfrtp_dividend")) {
				// Dividends with a zero share value are skipped; others keep isBuy true and are
				// counted as buys.
				split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
		    if (split.getValue() == 0)
		    	continue;
		    if (split.getParentAmount() < 0)
		        isBuy = true;
			} else {
				continue; // skip any other transaction type
			}

      date = split.getDateInt();
      // Rescales the shares held so far for splits between the previous transaction's date and
      // this one, before this transaction's shares are applied.
      totalShares = curr.
      	adjustValueForSplitsInt(lastDate, totalShares, date);
      lastDate = date;

      shares = split.getValue();

      // check current amount for commission
      long fee = 0L;
      // The fee is the negated commission amount; buys add it to cost, while sells add it only to
      // the displayed amount after total has been reduced.
      SplitTxn commission = TxnUtil.getCommissionPart(absTxn.getParentTxn());
      if (commission != null)
      	fee = -commission.getParentAmount();
      
      // Cost added is minus the parent amount plus the fee: a parent amount of -1000 with a fee of
      // 10 gives amount 1010 and raises total by 1010.
      if (isBuy) {
        totalShares += shares;
        amount -= split.getParentAmount();
        amount += fee;
        total += amount;
      } else {
        // depending on if it's avg cost or not, we calculate
        // a different value for the amount
        if (security.getUsesAverageCost()) {
          // Average cost removes shares times total over totalShares; with total 1000, totalShares
          // 100 and a share value of -40, perShare is 10, amount becomes 400, totalShares 60 and
          // total later drops to 600.
          double perShare = ((double)total / (double)totalShares);
          amount -= Math.round(shares * perShare);
          totalShares += shares;
        } else {
        	// parse out the additional buys included in this sell if this
        	// security/investment account is using cost basis accounting.
      		Hashtable buyTable = TxnUtil.parseCostBasisTag(split);
      		if (buyTable != null) {
        		Enumeration e = buyTable.keys();
        		while (e.hasMoreElements()) {
        			String txnID = (String)e.nextElement();
        			AbstractTxn buy = tSet.getTxnByID(Long.parseLong(txnID));
          	// Lots whose buy transaction no longer exists add nothing to the cost removed.
          	if (buy == null) {
          		continue;
          	}
          	long buyTotal = 0L;
          	SplitTxn buySplit = TxnUtil.getSecurityPart(buy.getParentTxn());
          	SplitTxn commissionSplit = TxnUtil.getCommissionPart(buy.getParentTxn());
          	if (commissionSplit != null)
          		buyTotal -= commissionSplit.getParentAmount();
          	buyTotal -= buySplit.getParentAmount();
          	// Per-share cost is the buy's outlay including commission over its shares adjusted for
          	// splits up to the sell date; an outlay of 2010 over 100 adjusted shares gives 20.1,
          	// so a lot of 50 adds 1005.
          	double perShareBought = (double)buyTotal / 
          		(double)curr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), date);
            amount += Math.round(perShareBought * Long.parseLong((String)buyTable.get(txnID)));
        		}
      		}
        }
        // Total drops by the cost removed before the fee is added, so the fee shows in the row but
        // not in the running total.
        total -= amount;
        amount += fee;
      }
      // Shares and amount are shown without sign; the total column keeps the running value as
      // computed.
      rpt.addRow(getTxnRow(isBuy, date, Math.abs(shares),
      	Math.abs(amount), total, curr, absTxn));
    }
    // Marked as a subtotal in the last column, unlike the investment account's grand total row.
    rpt.addRow(getTotalRow(total));
    rpt.addRow(RecordRow.BLANK_ROW);
    return total;
  }

  /**
   * Security headers are right-aligned and investment account headers left-aligned; noTxns adds a
   * zero total in the last column, formatted with acctCurr.
   */
  private RecordRow getAccountRow(Account acct, boolean noTxns) {
    RecordRow record = new RecordRow(new String[6],
      new byte[6], new byte[6], new byte[6], new byte[6]);
    record.labels[0] = acct.getAccountName();
    if (acct.getAccountType() == Account.ACCOUNT_TYPE_SECURITY)
      record.align[0] = RecordRow.ALIGN_RIGHT;
    else
      record.align[0] = RecordRow.ALIGN_LEFT;
    record.color[0] = RecordRow.COLOR_BLACK;
    record.style[0] = RecordRow.STYLE_BOLD;
    
    if (noTxns) {
	    record.labels[5] = acctCurr.formatFancy(0L, _dec);
	    record.align[5] = RecordRow.ALIGN_RIGHT;
	    record.color[5] = RecordRow.COLOR_BLACK;
	    record.style[5] = RecordRow.STYLE_BOLD;
    }

    record.reference = acct;
    return record;
  }

  private RecordRow getErrorRow(Account acct) {
    RecordRow record = new RecordRow(new String[6],
      new byte[6], new byte[6], new byte[6], new byte[6]);
    record.labels[0] = acct.getAccountName();
    record.labels[5] = mdGUI.getStr("cost_basis_invalid");
    record.align[0] = RecordRow.ALIGN_RIGHT;
    record.align[5] = RecordRow.ALIGN_RIGHT;
    record.color[0] = RecordRow.COLOR_BLACK;
    record.color[5] = RecordRow.COLOR_RED;
    record.style[0] = RecordRow.STYLE_BOLD;
    record.style[5] = RecordRow.STYLE_BOLD;
    record.reference = acct;
    return record;
  }

  /**
   * Buys put their amount in column 3 and sells put theirs in column 4, the cost basis column;
   * shares are formatted with the security's currency, money with acctCurr.
   */
  private RecordRow getTxnRow(boolean isBuy, int date, long shares,
    long amount, long total, CurrencyType curr, AbstractTxn txn) {
    RecordRow rec = new RecordRow(new String[6],
      new byte[6], new byte[6], new byte[6], new byte[6]);
    if (isBuy) {
	    rec.labels[0] = mdGUI.getStr("sec_buy");
	    rec.labels[3] = acctCurr.formatFancy(amount, _dec);
	    rec.align[3] = RecordRow.ALIGN_RIGHT;
	    rec.color[3] = RecordRow.COLOR_BLACK;
	    rec.style[3] = RecordRow.STYLE_PLAIN;
    } else {
	    rec.labels[0] = mdGUI.getStr("sec_sell");
	    rec.labels[4] = acctCurr.formatFancy(amount, _dec);
	    rec.align[4] = RecordRow.ALIGN_RIGHT;
	    rec.color[4] = RecordRow.COLOR_BLACK;
	    rec.style[4] = RecordRow.STYLE_PLAIN;
    }
    rec.labels[1] = _dateFormat.format(date);
    rec.labels[2] = curr.formatSemiFancy(shares, _dec);
    
    rec.labels[5] = acctCurr.formatFancy(total, _dec);
    rec.align[0] = RecordRow.ALIGN_RIGHT;
    rec.align[1] = RecordRow.ALIGN_RIGHT;
    rec.align[2] = RecordRow.ALIGN_RIGHT;
    rec.align[5] = RecordRow.ALIGN_RIGHT;
    rec.reference = txn;
    return rec;
  }

  private RecordRow getTotalRow(long total) {
    RecordRow rec = new RecordRow(new String[6],
      new byte[6], new byte[6], new byte[6], new byte[6]);
    rec.labels[0] = mdGUI.getStr("total");
    rec.labels[5] = acctCurr.formatFancy(total, _dec);
    rec.align[0] = RecordRow.ALIGN_RIGHT;
    rec.align[5] = RecordRow.ALIGN_RIGHT;
    rec.style[0] = RecordRow.STYLE_BOLD;
    rec.style[5] = RecordRow.STYLE_BOLD;
    rec.total[5] = RecordRow.TOTAL_SUBTOTAL;
    return rec;
  }

  /**
   * Labels the row with the account name followed by the total string.
   */
  private RecordRow getGrandTotalRow(Account acct, long total) {
    RecordRow rec = new RecordRow(new String[6],
      new byte[6], new byte[6], new byte[6], new byte[6]);
    rec.labels[0] = acct.getAccountName() + " " + mdGUI.getStr("total");
    rec.labels[5] = acctCurr.formatFancy(total, _dec);
    rec.align[0] = RecordRow.ALIGN_LEFT;
    rec.align[5] = RecordRow.ALIGN_RIGHT;
    rec.style[0] = RecordRow.STYLE_BOLD;
    rec.style[5] = RecordRow.STYLE_BOLD;
    rec.style[5] = RecordRow.STYLE_BOLD;
    return rec;
  }

  /**
   * Depth-first search from the given account, visiting children from last to first and continuing
   * below investment accounts too.
   */
  private void findAllInvestAccounts(Account acct) {
	  if (acct.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT)
	  	invAccts.addElement(acct);
		for (int i=acct.getSubAccountCount()-1; i>=0; i--)
			findAllInvestAccounts(acct.getSubAccount(i));
	}

  /**
   * Passes goneAway on to both choosers, whichever have been created.
   */
  public void goneAway() {
  	if (invAcctList != null)
  		invAcctList.goneAway();
  	if (securityList != null)
  		securityList.goneAway();
  }

	/**
	 * Fires for changes on any of the three buttons and enables only the chooser that belongs to
	 * the selected mode.
	 */
	public void stateChanged(ChangeEvent evt) {
  	if (evt.getSource() != null) {
  		if (allAcctsButton.isSelected()) {
  			invAcctList.setEnabled(false);
  			securityList.setEnabled(false);
  		} else if (byInvAcctButton.isSelected()) {
  			invAcctList.setEnabled(true);
  			securityList.setEnabled(false);
  		} else if (bySecButton.isSelected()) {
  			invAcctList.setEnabled(false);
  			securityList.setEnabled(true);
  		}
  	}
  }

}
