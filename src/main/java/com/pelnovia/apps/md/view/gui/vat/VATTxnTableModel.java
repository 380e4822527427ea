/*
 * Presents, as an editable Swing table, the splits of one chosen account's transactions whose
 * category carries a "vat_pct" parameter, and lets the user set each split's VAT rate or VAT
 * account. Rows come from a SearchRegTxnListModel whose search setAccount replaces; its list
 * events are relayed as table events. Reading a row pairs the split with its VAT split through
 * TxnUtil and derives the gross amount and effective rate. Editing moves value between the two
 * splits so the gross stays fixed, or adds, removes or re-targets the VAT split, then reports the
 * change to the transaction set. disconnect releases the list model once the table is no longer
 * needed.
 */
package com.pelnovia.apps.md.view.gui.vat;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.view.gui.TxnSearch;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SearchRegTxnListModel;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.util.Date;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

public class VATTxnTableModel extends AbstractTableModel implements ListDataListener {

	public static final int DATE_COLUMN = 0;
	public static final int DESC_COLUMN = 1;
	public static final int AMOUNT_COLUMN = 2;
	public static final int VATRATE_COLUMN = 3;
	public static final int ACCOUNT_COLUMN = 4;
	public static final int VATAMT_COLUMN = 5;
	public static final int CATEGORY_COLUMN = 6;
	public static final int TAX_CATEGORY_COLUMN = 7;

	private PelnoviaGUI mdGUI;
	private RootAccount root;
	private SearchRegTxnListModel txnModel;
	/**
	 * Table positions map to these type IDs in this order; ACCOUNT_COLUMN is not listed, so it
	 * gets no table column and getColumnIndex returns -1 for it.
	 */
	private int[] columns = { DATE_COLUMN, DESC_COLUMN, AMOUNT_COLUMN, CATEGORY_COLUMN, VATRATE_COLUMN, VATAMT_COLUMN,
			TAX_CATEGORY_COLUMN };
	private String[] columnNames;
	/**
	 * Decimal separator used to format amounts and rates and to parse typed rates; the constructor
	 * replaces it with the preference value.
	 */
	private char dec = '.';
	private CustomDateFormat dateFormat;

	public VATTxnTableModel(PelnoviaGUI mdGUI, RootAccount root) {
		this.mdGUI = mdGUI;
		this.root = root;
		this.dec = mdGUI.getMain().getPreferences().getDecimalChar();
		this.dateFormat = new CustomDateFormat(mdGUI.getMain().getPreferences().getShortDateFormat());
		// Placeholder search that matches nothing, so the table starts empty until setAccount
		// installs a real search.
		TxnSearch firstSearch = new TxnSearch() {
			@Override
			public boolean matchesAll() {
				return false;
			}

			public boolean matches(Txn txn) {
				return false;
			}
		};
		this.txnModel = new SearchRegTxnListModel(root, firstSearch, 0, true);
		// Row inserts, removals and content changes of the list model reach the table through the
		// ListDataListener methods at the end of this class.
		this.txnModel.addListDataListener(this);
		// Headers, values and editability are all looked up through columns[position], so
		// reordering that array reorders the table consistently.
		this.columnNames = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			switch (columns[i]) {
			case DATE_COLUMN:
				columnNames[i] = mdGUI.getStr("table_column_date");
				break;
			case DESC_COLUMN:
				columnNames[i] = mdGUI.getStr("table_column_description");
				break;
			case AMOUNT_COLUMN:
				columnNames[i] = mdGUI.getStr("table_column_amount");
				break;
			case VATRATE_COLUMN:
				columnNames[i] = mdGUI.getStr("vat_pct");
				break;
			case ACCOUNT_COLUMN:
				columnNames[i] = mdGUI.getStr("table_column_account");
				break;
			case VATAMT_COLUMN:
				columnNames[i] = mdGUI.getStr("report_vat");
				break;
			case CATEGORY_COLUMN:
				columnNames[i] = mdGUI.getStr("txn_account");
				break;
			case TAX_CATEGORY_COLUMN:
				columnNames[i] = mdGUI.getStr("vat_acct");
				break;
			default:
				columnNames[i] = "?";
				break;
			}
		}
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/**
	 * Linear search from a column type constant to its current table position; the window uses it
	 * to attach cell editors, and -1 means the type is not displayed.
	 */
	public int getColumnIndex(int columnTypeID) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] == columnTypeID)
				return i;
		}
		return -1;
	}

	public void setAccount(Account acct) {
		txnModel.setSearch(new VATTxnSearch(acct));
	}

	/**
	 * Matches only exact SplitTxn instances (subclasses excluded) whose parent transaction's
	 * account is acct, compared by identity.
	 */
	private class VATTxnSearch implements TxnSearch {
		private Account acct;

		VATTxnSearch(Account acct) {
			this.acct = acct;
		}

		@Override
		public boolean matchesAll() {
			return false;
		}

		@Override
		public boolean matches(Txn txn) {
			if (txn.getClass() != SplitTxn.class) {
				return false;
			}
			if (txn.getParentTxn().getAccount() != this.acct) {
				return false;
			}
			// The category must carry a vat_pct parameter; splits tagged split_calc=Y, which
			// setVATSplitPair puts on VAT splits, are dropped so a VAT split never becomes its own
			// row. An absent tag counts as N.
			return (txn.getAccount().getParameter("vat_pct", null) != null) && txn.getTag("split_calc", "N").equals("N");
		}
	}

	@Override
	public int getRowCount() {
		return txnModel.getSize();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		int colType = columns[column];
		switch (colType) {
		case VATRATE_COLUMN:
		case TAX_CATEGORY_COLUMN:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Each cell read recomputes the row's VAT split, amounts and rate before picking the column,
	 * so every column reflects the current split data.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		SplitTxn txn = (SplitTxn) txnModel.getTxnAt(row);
		if (txn == null) {
			return null;
		}
		SplitTxn vatSplit = TxnUtil.findVATGSTSplit(txn.getParentTxn(), txn);
		Account category = txn.getAccount();
		long baseAmount = txn.getParentAmount();
		long vatAmount = vatSplit == null ? 0L : vatSplit.getParentAmount();
		// Gross amount shown in the amount column: the split plus its VAT, for example 1000 + 200
		// = 1200.
		long totalAmount = txn.getParentAmount() + vatAmount;
		double acctTaxRate = category.getDoubleParameter("vat_pct", 0.0D);
		double vatRate;
		// The category rate is shown if it reproduces the stored VAT from the gross; otherwise the
		// actual ratio is shown. With vat_pct 20, base 1000 and VAT 150: round(20 × 1150 / 120) =
		// 192, not 150, so the rate is 100 × 150 / 1000 = 15. A zero base always takes the
		// category rate and so never divides by zero.
		if (baseAmount != 0L && Math.round(acctTaxRate * (totalAmount / (100.0D + acctTaxRate))) != vatAmount) {
			vatRate = baseAmount == 0L ? 0.0D : (double) (100L * vatAmount) / baseAmount;
		} else {
			vatRate = acctTaxRate;
		}
		int colType = this.columns[column];
		switch (colType) {
		case DATE_COLUMN:
			return this.dateFormat.format(new Date(txn.getDate()));
		case DESC_COLUMN:
			return txn.getDescription();
		case AMOUNT_COLUMN:
			return txn.getParentTxn().getAccount().getCurrencyType().format(totalAmount, dec);
		case VATRATE_COLUMN:
			// Blank when there is no VAT split, matching setValueAt, where blank rate text means
			// no VAT split.
			if (vatSplit != null) {
				return StringUtils.formatRate(vatRate, dec);
			}
			return "";
		case ACCOUNT_COLUMN:
			return txn.getParentTxn().getAccount();
		case VATAMT_COLUMN:
			return txn.getParentTxn().getAccount().getCurrencyType().format(vatAmount, dec);
		case CATEGORY_COLUMN:
			return txn.getAccount();
		case TAX_CATEGORY_COLUMN:
			if (vatSplit != null) {
				return vatSplit.getAccount();
			}
			// Without a VAT split, shows the account a new VAT split would get; getVATAccount can
			// add an expense account to root during this read.
			return getVATAccount(txn.getAccount());
		}
		return "?";
	}

	/**
	 * Picks the VAT account for a category: the account whose ID is in its vat_acct parameter,
	 * else the first expense account found under root, else a new unnamed expense account in the
	 * root's base currency, added to root so later calls find it.
	 */
	private Account getVATAccount(Account vatCategory) {
		int acctID = vatCategory.getIntParameter("vat_acct", -1);
		if (acctID != -1) {
			return this.root.getAccountById(acctID);
		}
		ExpenseAccount expAccount = getExpenseAccount(this.root);
		if (expAccount != null) {
			return expAccount;
		}
		// no expense account exists yet, so create one under the root
		expAccount = new ExpenseAccount("", -1, this.root.getCurrencyTable().getBaseType(), null, null, this.root);
		this.root.addSubAccount(expAccount);
		return expAccount;
	}

	/**
	 * Depth-first search that checks a subaccount's descendants before the subaccount itself, so
	 * the deepest expense account on the first branch wins; it matches the exact ExpenseAccount
	 * class only and returns null when none exists.
	 */
	private ExpenseAccount getExpenseAccount(Account parentAcct) {
		for (int i = 0; i < parentAcct.getSubAccountCount(); i++) {
			Account subAcct = parentAcct.getSubAccount(i);
			ExpenseAccount subExpAccount = getExpenseAccount(subAcct);
			if (subExpAccount != null) {
				return subExpAccount;
			}
			if (subAcct.getClass() == ExpenseAccount.class) {
				return (ExpenseAccount) subAcct;
			}
		}
		return null;
	}

	/**
	 * Links a split and its VAT split through a shared split_pair tag, reusing the split's
	 * existing tag if it has one, and marks the VAT split split_calc=Y so VATTxnSearch skips it.
	 */
	private void setVATSplitPair(SplitTxn mainSplit, SplitTxn vatSplit) {
		String pairTag = mainSplit.getTag("split_pair", null);
		if (pairTag == null) {
			ParentTxn ptxn = mainSplit.getParentTxn();
			// Finds the smallest non-negative integer not used as split_pair by any split of the
			// parent; with tags 0 and 1 taken, the loop rejects 0 and 1 and picks 2.
			int tagID = 0;
			while (pairTag == null) {
				boolean isFree = true;
				String testTag = String.valueOf(tagID);
				for (int splitIdx = 0; splitIdx < ptxn.getSplitCount(); splitIdx++) {
					String tmpPairID = ptxn.getSplit(splitIdx).getTag("split_pair", null);
					if (tmpPairID == null)
						continue;
					if (tmpPairID.equals(testTag)) {
						isFree = false;
						break;
					}
				}
				if (isFree) {
					pairTag = String.valueOf(tagID);
				}
				tagID++;
			}
		}
		mainSplit.setTag("split_pair", pairTag);
		vatSplit.setTag("split_pair", pairTag);
		vatSplit.setTag("split_calc", "Y");
	}

	/**
	 * Edits keep the gross (split plus VAT) fixed and move value between the two splits; columns
	 * that are not editable are ignored.
	 */
	@Override
	public void setValueAt(Object newValue, int row, int column) {
		if (!isCellEditable(row, column)) {
			return;
		}
		SplitTxn txn = (SplitTxn) this.txnModel.getTxnAt(row);
		if (txn == null) {
			return;
		}
		SplitTxn vatSplit = TxnUtil.findVATGSTSplit(txn.getParentTxn(), txn);
		long totalAmount = txn.getParentAmount() + (vatSplit == null ? 0L : vatSplit.getParentAmount());
		int colType = this.columns[column];
		switch (colType) {
		case VATRATE_COLUMN:
			String rateText = String.valueOf(newValue).trim();
			// Non-blank text is parsed and clamped to 0..100; blank text removes the VAT split
			// instead.
			if (rateText.length() > 0) {
				double rate = StringUtils.parseRate(rateText, 0.0D, this.dec);
				if (rate > 100.0D) {
					rate = 100.0D;
				} else if (rate < 0.0D) {
					rate = 0.0D;
				}
				// VAT is extracted from the gross: a total of 1200 at rate 20 gives 1200 / 120 =
				// 10 per percent, so the VAT is round(20 × 10) = 200 and 1000 stays on the main
				// split.
				double onePercentOfValue = totalAmount / (100.0D + rate);
				long vatAmount = Math.round(rate * onePercentOfValue);
				// A new VAT split is tagged and added, then the main split is reduced by its
				// amount, so main plus VAT still equals the original gross.
				if (vatSplit == null) {
					vatSplit = new SplitTxn(txn.getParentTxn(), vatAmount, txn.getRate(), getVATAccount(txn.getAccount()),
							txn.getDescription(), -1L, AbstractTxn.STATUS_UNRECONCILED);
					setVATSplitPair(txn, vatSplit);
					txn.getParentTxn().addSplit(vatSplit);
					txn.setParentAmount(txn.getRate(), totalAmount - vatSplit.getParentAmount());
				} else {
					vatSplit.setParentAmount(vatSplit.getRate(), vatAmount);
					txn.setParentAmount(txn.getRate(), totalAmount - vatSplit.getParentAmount());
				}
			} else {
				// Removing VAT folds its amount back into the main split before the split is
				// removed, so the gross is preserved.
				if (vatSplit != null) {
					txn.setParentAmount(txn.getRate(), totalAmount);
					txn.getParentTxn().removeSplit(vatSplit);
				}
			}
			// One notification on the parent covers both split changes.
			root.getTransactionSet().txnModified(txn.getParentTxn());
			break;
		case TAX_CATEGORY_COLUMN:
			// Choosing a VAT account when no VAT split exists creates a zero-amount paired split
			// that a later rate edit fills in; values that are not an Account are ignored.
			if (vatSplit == null) {
				if ((newValue != null) && ((newValue instanceof Account))) {
					vatSplit = new SplitTxn(txn.getParentTxn(), 0L, txn.getRate(), (Account) newValue, txn.getDescription(),
							-1L, AbstractTxn.STATUS_UNRECONCILED);
					setVATSplitPair(txn, vatSplit);
					txn.getParentTxn().addSplit(vatSplit);
					root.getTransactionSet().txnModified(vatSplit);
				}
			} else if ((newValue != null) && ((newValue instanceof Account))) {
				vatSplit.setAccount((Account) newValue);
				root.getTransactionSet().txnModified(vatSplit);
			}
			break;
		}
	}

	/**
	 * Detaches from the list model; the owning window calls this when it closes.
	 */
	public void disconnect() {
		this.txnModel.goneAway();
	}

	/**
	 * List events map one-to-one to table events with the same index range, because table rows and
	 * list entries share positions.
	 */
	@Override
	public void contentsChanged(ListDataEvent evt) {
		fireTableDataChanged();
	}

	@Override
	public void intervalAdded(ListDataEvent evt) {
		fireTableRowsInserted(evt.getIndex0(), evt.getIndex1());
	}

	@Override
	public void intervalRemoved(ListDataEvent evt) {
		fireTableRowsDeleted(evt.getIndex0(), evt.getIndex1());
	}
}
