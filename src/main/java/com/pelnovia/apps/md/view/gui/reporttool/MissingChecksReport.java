/*
 * Builds a report of one account's checks in a chosen date range, with a row inserted wherever the
 * check numbers skip. generate filters the root account's transaction set by date, by exact
 * account and by a numeric check number, then sorts the result. It walks the sorted transactions,
 * adding a summary row before any transaction whose number jumps past the previous one plus one.
 * The config panel holds the account chooser and the date-range controls from _dateRanger.
 * setParameters builds the panel before restoring saved choices into it, and generate stores the
 * account and range it used together with the report.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MissingChecksReport extends ReportGenerator {
	private AccountChoice accountChoice = null;
	
	public MissingChecksReport() { }

	public String getName() {
		return mdGUI.getStr("report_missingchecks");
	}

	protected synchronized JPanel getConfigPanel(boolean reset) {
		if(!reset && _configPanel != null) {
			return _configPanel;
		}
		setupConfigPanel(reset);
		
		// On a rebuild, the previous chooser is told it is gone before a new one replaces it.
		if (accountChoice != null) accountChoice.goneAway();
		accountChoice = new AccountChoice(rootAccount, mdGUI);
		accountChoice.setShowBankAccounts(true);
		// The first account is preselected when the list is not empty.
		if (accountChoice.getItemCount() > 0) {
			accountChoice.setSelectedIndex(0);
		}
		

		int y = 1;
		_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")), 
				GridC.getc(1, y).label());
			_configPanel.add(accountChoice, 
				GridC.getc(2, y++).field());

		_configPanel.add(_dateRanger.getChoiceLabel(),
			GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getChoice(),
			GridC.getc(2, y++).field());

		_configPanel.add(_dateRanger.getStartLabel(),
			GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getStartField(),
			GridC.getc(2, y++).field());

		_configPanel.add(_dateRanger.getEndLabel(),
			GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getEndField(),
			GridC.getc(2, y++).field());

		_configPanel.add(Box.createVerticalStrut(2),
			GridC.getc(2, y).wy(1f));
		return _configPanel;
	}

	public void setParameters(StreamTable parameters) {
		boolean reset = checkForResetSignal(parameters);
		// The panel must exist first, since accountChoice is created there and used below.
		getConfigPanel(reset);
		
		StreamTable loadedSettings = checkForDefaultSettings(parameters, reset);
		_dateRanger.loadFromParameters(loadedSettings);
		
		// The account is restored only when the settings carry that key; otherwise the current
		// selection stays.
		if (loadedSettings.containsKey("account")) {
			String acctName = loadedSettings.getStr("account", "");
			accountChoice.setSelectedAccountName(acctName);
		}
	}

	public Object generate() {
		StreamTable config = new StreamTable();
		
		loadSettingsFromPreferences();
		
		Account account = accountChoice.getSelectedAccount();
		// With no selection the root account is used, and it then also serves as the account
		// filter below.
		if(account == null)
			account = rootAccount;

		// The account name is stored URL-encoded in config, which storeReportSettings saves with
		// the report.
		config.put("account", URLUtil.encode(account.toString()));

		DateRange dateRange = _dateRanger.getDateRange();
		_dateRanger.storeToParameters(config);
		
		Report rpt = new Report(new String[] {
			mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_checknum"), mdGUI.getStr("table_column_description"), mdGUI.getStr("table_column_amount")
		});
		rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName()) + account.getFullAccountName());
		rpt.setSubTitle(dateRange.format(_dateFormat));
		// The description column gets weight 20, against 5 for each of the other three columns.
		rpt.setColumnWeight(0, 5);
		rpt.setColumnWeight(1, 5);
		rpt.setColumnWeight(2, 20);
		rpt.setColumnWeight(3, 5);
		setColumnWeightsFromWidths(rpt);

		TxnSet txns = new TxnSet();

		// step 1: get txns and put into txns
		
		Enumeration en = rootAccount.getTransactionSet().getAllTransactions();
		while(en.hasMoreElements()) {
			AbstractTxn txn = (AbstractTxn) en.nextElement();
			
			if(!dateRange.containsInt(txn.getDateInt()))
				continue;
			
			// Only transactions whose getAccount() equals the chosen account are kept.
			if(!account.equals(txn.getAccount()))
				continue;

			// Check numbers that are blank or not integers after trimming are dropped, so every
			// remaining number can be compared numerically.
			String chn = txn.getCheckNumber().trim();
			if(!StringUtils.isInteger(chn))
				continue;
			
			txns.addTxn(txn);
		}		

		// step 2: sort txns txns by chk#
		AccountUtil.sortTransactions(txns, 11);
		
		// step 3: for each txn, insert missing checks (if any)
		
		int lastCheckNum = -1;
		
		for(int i = 0; i < txns.getSize(); i++) {
			
			AbstractTxn txn = txns.getTxnAt(i);
			
			// Example: a previous number of 101 followed by 104 inserts one row naming 102 to 103;
			// a repeated 101 or a following 102 adds no row. The i > 0 guard keeps the first
			// transaction from getting a gap row, since lastCheckNum starts at -1.
			int checkNum = txn.getCheckNumAsInt();

			// do we have a skipped check
			if(i > 0 && checkNum > lastCheckNum + 1)
				rpt.addRow(getSkippedRow(lastCheckNum, checkNum));

			// do the normal write
			rpt.addRow(getTxnRow(txns.getTxnAt(i)));

			// we advanced:
			lastCheckNum = checkNum;
		}
		// The config with the account and date range is stored together with the finished report.
		storeReportSettings(config, rpt);
		return rpt;
	}
	
	private RecordRow getSkippedRow(int lastCheckNum, int thisCheckNum) {
		// A gap row is empty except for the description, which joins three localized strings
		// around the first and last missing numbers.
		return new RecordRow(
			new String[] { 
				"", 
				"", 
				mdGUI.getStr("rpt_mischcks_0") +
				' ' + (lastCheckNum + 1) + ' ' + mdGUI.getStr("rpt_mischcks_1") + ' ' +
				(thisCheckNum - 1) + ' ' + mdGUI.getStr("rpt_mischcks_2"),
				"" 
			}, null, null,
			new byte[] { 
				4, 
				4, 
				4, 
				4
			}, null);
	}			

	private RecordRow getTxnRow(AbstractTxn txn) {
		// The date uses _dateFormat, and the amount is formatted in the account's currency with
		// _dec.
		return new RecordRow
			(
				new String[] {
					_dateFormat.format(txn.getDateInt()),
					txn.getCheckNumber(),
					txn.getDescription(),
					txn.getAccount().getCurrencyType().formatSemiFancy(txn.getValue(), _dec)
				},
				new byte[] { 1, 1, 1, 2 	},
				null,
				null,
				null
			);
	}
}
