/*
 * Builds a Swing panel where the user picks which earlier buy lots of a security account cover the
 * shares of one sell. The table shows four columns: lot date, price, shares still available and
 * shares allocated. The constructor or setSellTxn gathers the account's buy, sell and positive
 * dividend security splits. It works out each lot's split-adjusted availability at the sell date,
 * minus what other sells already claimed, and keeps only lots dated on or before the sell.
 * Allocations live in buyTable, which is edited per cell or filled greedily by calculateFifo or
 * calculateLeastGain, then summed by updateTotal and serialized by getCostBasisTag.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;

import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Listens for focus on its own cell editor field so that leaving a cell commits the typed
 * allocation.
 */
public class LotChooser
  extends JPanel
  implements FocusListener
{
	private Account account;
	private AccountBook book;
	private JTable table;
	private SplitTxn sell;
	/**
	 * Row count reported by the table model; it must match the size of possibleBuys.
	 */
	private int numBuys;
	/**
	 * Buy split UUID mapped to the shares allocated to this sell; null means no allocation yet,
	 * and a missing lot shows as zero.
	 */
	private Hashtable<String, Long> buyTable;
	private TransactionSet tSet;
	private TxnSet accountTxns;
	/**
	 * Buy split UUID mapped to the shares still free at the sell date, adjusted for splits and
	 * reduced by other sells' allocations.
	 */
	private HashMap<String, Long> buySet;
	/**
	 * Security splits of sells whose cost basis tags are read to deduct their allocations from
	 * buySet.
	 */
	private TxnSet sellSet;
	private PelnoviaGUI mdGUI;
	/**
	 * The table rows: lots dated on or before the sell with a positive availability.
	 */
	private TxnSet possibleBuys;
	private CustomDateFormat cdf;
	private char dec;
	private CurrencyType curr;
	private JCurrencyField totalField;
	private JCurrencyField remainingField;
	private JCurrencyField cellField;
	private AbstractTableModel atm;
	/**
	 * UUID of the sell being edited, skipped when other sells' allocations are deducted.
	 */
	private String txnID;
	/**
	 * Shares sold as a positive number, the target that allocations are measured against.
	 */
	private long shares;
	/**
	 * Date of the sell, used both as the lot cutoff and as the date all share counts are adjusted
	 * to.
	 */
	private int date;
	private Hashtable<String, Long> tagTable;
	/**
	 * Sum of the allocated column, refreshed by updateTotal.
	 */
	private long total = 0;

	/**
	 * Takes the sell's split directly; its value is negative for a sell, so it is negated to get
	 * the positive share count.
	 */
	public LotChooser(Account account, AbstractTxn atxn, PelnoviaGUI mdGUI) {
		this(account, atxn.getUUID(), TxnUtil.parseCostBasisTag((SplitTxn) atxn), 
				atxn.getDateInt(), -1*((SplitTxn) atxn).getValue(), mdGUI);
	}
	
	/**
	 * The tag table seeds the initial allocation and may be null.
	 */
	public LotChooser(Account account, String txnID, Hashtable<String, Long> tagTable, 
			int date, long shares, PelnoviaGUI mdGUI) {
		this.account = account;
		this.txnID = txnID;
		this.tagTable = tagTable;
		this.date = date;
		this.shares = shares;
		this.mdGUI = mdGUI;
		book = account.getBook();
		this.buySet = new HashMap<String, Long>();
		sellSet = new TxnSet();
		UserPreferences prefs = mdGUI.getMain().getPreferences();
		this.dec = prefs.getDecimalChar();
		// The grouping character is whichever of comma and period is not the decimal character.
		char com1 = dec == ',' ?  '.' : ',';
		this.curr = account.getCurrencyType();
		this.cdf=prefs.getShortDateFormatter();
		this.totalField = new JCurrencyField(curr, book.getCurrencies(), dec, com1);
		this.remainingField = new JCurrencyField(curr, book.getCurrencies(), dec, com1);
		this.remainingField.setEditable(false);
		this.remainingField.setEnabled(false);
		this.totalField.setEditable(false);
		this.totalField.setEnabled(false);
		tSet =  book.getTransactionSet();
		accountTxns = tSet.getTransactionsForAccount(account);
		AccountUtil.sortTransactions(accountTxns, 0);
		for (int i=0; i < accountTxns.getSize(); i++) {
			AbstractTxn absTxn = accountTxns.getTxn(i);
			InvestTxnType type = absTxn.getParentTxn().getInvestTxnType();
			// A positive security part means shares came in (a lot); a negative one is a sell that
			// may claim shares from lots.
			if (type.isBuy() || type.isSell()) {
				SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
				if (split.getValue() > 0) {
					// Converts the bought shares into the share count they represent at the sell
					// date, so all lots compare in the same units.
					long sharesBought = curr.adjustValueForSplitsInt(split.getDateInt(), split.getValue(), date);
					this.buySet.put(split.getUUID(), sharesBought);
				} 
				else if (split.getValue() < 0) {
					sellSet.addTxn(split);
				}
			}
			else if (type.isDividend()) {
				// Dividends whose security part adds shares also count as lots.
				SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
				if (split.getValue() > 0) {
					long sharesBought = curr.adjustValueForSplitsInt(split.getDateInt(), split.getValue(), date);
					this.buySet.put(split.getUUID(), sharesBought);
				} 
			}
		}
		// Must run after buySet is filled and before the lots are filtered, so fully claimed lots
		// drop out.
		deductOtherMatchedSells(txnID);
		buyTable = tagTable;
		possibleBuys = new TxnSet();
		TxnSet orderSet = new TxnSet();
		for (String idString : buySet.keySet()) {
			// Drops lots bought after the sell and lots with nothing left to allocate.
			if (accountTxns.getTxnByID(idString).getDateInt() <=  date && buySet.get(idString) > 0L) {
				orderSet.addTxn(accountTxns.getTxnByID(idString));
			}
		}
		AccountUtil.sortTransactions(orderSet, 0);
		for (AbstractTxn order : orderSet) {
			String idString = order.getUUID();
			if (buyTable != null && buyTable.containsKey(idString)) 
				possibleBuys.addTxn(order);
			else 
				possibleBuys.addTxn(order);
		}
		// Fixed here; the rows only change when setSellTxn recomputes it.
		numBuys = possibleBuys.getSize();
		this.atm= new LotChooserModel();
		this.cellField = new JCurrencyField(account.getCurrencyType(), book.getCurrencies(), dec, com1);
		cellField.setBorder(null);
		// Committing on focus loss keeps a typed value from being lost when the user clicks
		// elsewhere.
		cellField.addFocusListener(this);
		cellField.setAllowQuickDecimal(false);
		cellField.updatePreferences(prefs);
		table = new JTable(atm);
		table.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
		// Only the allocated column has an editor, matching isCellEditable.
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(this.cellField));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		table.setDefaultRenderer(Object.class, renderer);
		JScrollPane jsp = new JScrollPane(table);
		setLayout(new GridBagLayout());
		add(jsp, GridC.getc(0, 0).wxy(1, 1).colspan(4).fillboth());
		
		add(new JLabel(mdGUI.getStr("total") + ":  "), GridC.getc(2, 1).label().east());
		add(this.totalField, GridC.getc(3, 1).field());
		add(new JLabel(mdGUI.getStr("shares_remaining") + ":  "), GridC.getc(2, 2).label());
		add(this.remainingField, GridC.getc(3, 2).field());
		this.setSize(300, 300);
		this.updateTotal();
		this.remainingField.setValue(shares-this.total);
	}

	public PelnoviaGUI getMdGUI() {
		return this.mdGUI;
	}
	
	public CustomDateFormat getDateFormat() {
		return this.cdf;
	}
	
	public void focusGained(FocusEvent evt) {
	}

	public void focusLost(FocusEvent evt) {
		stopEditing();
	}

	/**
	 * Reads column 3 back as formatted strings and parses them, so the total reflects exactly what
	 * the table shows.
	 */
	public void updateTotal() {
		this.total = 0;
		for (int g = 0; g < this.atm.getRowCount();g++) {
			String s = (String) atm.getValueAt(g, 3);
			this.total += this.curr.parse(s, this.dec);
		}
		this.totalField.setValue(this.total);
		this.remainingField.setValue(this.shares - this.total);
	}

	public long getTotal() {
		return this.total;
	}

	/**
	 * Writes each allocated lot as "UUID:shares;", for example two lots with 100 and 50 give
	 * "A:100;B:50;"; the Hashtable order is not defined, and a null table gives an empty string.
	 */
	public String getCostBasisTag() {
		String s="";
		if (buyTable == null) return s;
		for (String txnID : buyTable.keySet()) s +=  (txnID + ":" + buyTable.get(txnID) +";");
		return s;
	}

	/**
	 * Commits any pending edit in the allocated column so later reads see it.
	 */
	public void stopEditing() {
		this.table.getColumnModel().getColumn(3).getCellEditor().stopCellEditing();
	}

	/**
	 * Replaces any manual allocation with a first-in-first-out fill. For example, selling 150
	 * against lots of 100 and 80 in date order gives 100 to the first and 50 to the second.
	 */
	public void calculateFifo() {
		stopEditing();
		TxnSet tempSet = possibleBuys.cloneTxns();
		AccountUtil.sortTransactions(tempSet, 0);
		long s;
		long sold = this.shares;
		this.buyTable = new Hashtable<String, Long>();
		// Stops once the sold shares are covered; lots it never reaches stay out of buyTable and
		// show zero.
		for (int i = 0; i < tempSet.getSize() && sold > 0; i++) {
			s = buySet.get(tempSet.getTxn(i).getUUID());
			if (sold <= s) {
				this.buyTable.put(tempSet.getTxn(i).getUUID(), sold);
				sold = 0;
			}
			else {
				this.buyTable.put(tempSet.getTxn(i).getUUID(), s);
				sold = sold - s;
			}
		}
		this.updateTotal();
		this.atm.fireTableDataChanged();
	}

	/**
	 * Same greedy fill as calculateFifo, but the lots are ordered by ascending rate instead of by
	 * date.
	 */
	public void calculateLeastGain() {
		stopEditing();
		TxnSet tempSet = possibleBuys.cloneTxns();
		// Sorts the cloned set so possibleBuys keeps its row order.
		quicksortAscending(tempSet, 0, tempSet.getSize()-1);
		long s;
		long sold = this.shares;
		this.buyTable = new Hashtable<String, Long>();
		for (int i = 0; i < tempSet.getSize() && sold > 0; i++) {
			s = buySet.get(tempSet.getTxn(i).getUUID());
			if (sold <= s) {
				this.buyTable.put(tempSet.getTxn(i).getUUID(), sold);
				sold = 0;
			}
			else {
				this.buyTable.put(tempSet.getTxn(i).getUUID(), s);
				sold = sold - s;
			}
		}
		this.updateTotal();
		this.atm.fireTableDataChanged();
	}

	/**
	 * Recursive sort of the range first..last in place, using partitionAscending to split it.
	 */
	private void quicksortAscending(TxnSet transactions, int first, int last) {
		if (first < last) { int piv_index = partitionAscending(transactions, first, last);
			if ((piv_index - 1 - first) > 0) quicksortAscending(transactions, first, piv_index - 1); 
			if ((last - piv_index) > 1) quicksortAscending(transactions, piv_index, last); 
		} 
	}

	/**
	 * Uses the middle element as the pivot, scans inward from both ends for out-of-order pairs and
	 * swaps them, and returns the index where the scans meet.
	 */
	private int partitionAscending(TxnSet transactions, int firstIdx, int lastIdx) {
		int pivotIdx = ((lastIdx - firstIdx) / 2) + firstIdx;
		SplitTxn pivot = (SplitTxn) transactions.getTxnAt(pivotIdx);
		int first = firstIdx, last = lastIdx; 
		while (true) { 
			while (last >= firstIdx && compRate((SplitTxn) transactions.getTxnAt(last), pivot) > 0) { last--; } 
			while ((first <= lastIdx) && (compRate((SplitTxn) transactions.getTxnAt(first), pivot) < 0)) { first++; } 
			// When the scans cross, the range is split at last.
			if ((first < last)) { transactions.swap(first, last); } else { return last; } 
		} 
	}

	/**
	 * Orders by rate, then by date entered, then by UUID, so two distinct transactions only
	 * compare equal if their UUIDs match.
	 */
	public double compRate(SplitTxn t1, SplitTxn t2) {
		double diff = t1.getRate() - t2.getRate();
		if (diff == 0) diff = compDateEntered(t1, t2);
		return diff;
	}

	/**
	 * Returns -1, 1 or the UUID comparison, giving a tiebreak that does not depend on sort order.
	 */
	public int compDateEntered(SplitTxn t1, SplitTxn t2) {
		long dt1 = t1.getDateEntered();
		long dt2 = t2.getDateEntered();
		if (dt1 < dt2)
			return -1;
		if (dt1 > dt2)
			return 1;
		return t1.getUUID().compareTo(t2.getUUID());
	}
	
	/**
	 * Repoints the panel at another sell and rebuilds availability and rows from the already
	 * loaded account transactions, using the given sell set.
	 */
	public void setSellTxn(SplitTxn sellTxn, TxnSet sellSet) {
		this.sellSet = sellSet;
		this.buySet = new HashMap<String, Long>();
		// With no sell, the panel is cleared to zero shares and zero rows, dated today, and the
		// table is disabled.
		if (sellTxn == null) {
			this.shares = 0;
			date=DateUtil.getStrippedDateInt();
			this.buyTable = new Hashtable<String, Long>();
			this.numBuys = 0;
			this.table.setEnabled(false);
			this.atm.fireTableDataChanged();
			this.updateTotal();
			return;
		} 
		// A sell's security value is negative, so it is negated into a positive share count.
		this.shares = -1*sellTxn.getValue();
		date=sellTxn.getDateInt();
		for (int i=0; i < accountTxns.getSize(); i++) {
			AbstractTxn absTxn = accountTxns.getTxn(i);
			InvestTxnType type = absTxn.getParentTxn().getInvestTxnType();
			if (type.isBuy() || type.isSell()) {
				SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
				if (split.getValue() > 0) {
					this.buySet.put(split.getUUID(), curr.adjustValueForSplitsInt(split.getDateInt(), split.getValue(), date));
				} 
			}
			else if (type.isDividend()) {
				SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
				if (split.getValue() > 0) {
					this.buySet.put(split.getUUID(), curr.adjustValueForSplitsInt(split.getDateInt(), split.getValue(), date));
				} 
			}
		}
		// Uses the new sell's UUID so its own earlier allocation is not deducted from the lots it
		// may reuse.
		deductOtherMatchedSells(sellTxn.getUUID());
		buyTable = TxnUtil.parseCostBasisTag(sellTxn);       
		possibleBuys = new TxnSet();
		TxnSet orderSet = new TxnSet();
		for (String idString : buySet.keySet()) {
			AbstractTxn buyTxn = accountTxns.getTxnByID(idString);
			if (buyTxn.getDateInt() <=  date && buySet.get(idString) > 0L) orderSet.addTxn(buyTxn);
		}
		// Filtered lots are copied and then sorted, so rows appear in the same order the
		// constructor produces.
		orderSet.copyInto(possibleBuys);
		AccountUtil.sortTransactions(possibleBuys, 0);
		this.numBuys = possibleBuys.getSize();
		this.table.setEnabled(true);
		this.atm.fireTableDataChanged();
		this.updateTotal();
	}

	/**
	 * One other sell's claim on a single lot: its date and the shares it took.
	 */
	private record MatchedSell(int date, long shares) { }

	/**
	 * For each lot claimed by other sells, replays those claims in date order to find what is left
	 * for this sell. Claims dated after this sell are held back: the lot must still keep enough
	 * shares at this sell's date to cover them.
	 */
	private void deductOtherMatchedSells(String thisSellID) {
		HashMap<String, ArrayList<MatchedSell>> sellsByBuy = new HashMap<>();
		for (int j = 0; j < sellSet.getSize(); j++) {
			SplitTxn stxn = (SplitTxn) sellSet.getTxn(j);
			if (stxn.getUUID().equals(thisSellID)) continue;
			Hashtable<String, Long> buys = TxnUtil.parseCostBasisTag(stxn);
			if (buys == null) continue;
			for (String buyID : buys.keySet()) {
				// Claims on lots not in buySet are ignored, so a missing lot can never be looked
				// up below.
				if (!buySet.containsKey(buyID)) continue;
				var sells = sellsByBuy.computeIfAbsent(buyID, k -> new ArrayList<>());
				sells.add(new MatchedSell(stxn.getDateInt(), buys.get(buyID)));
			}
		}
		for (var entry : sellsByBuy.entrySet()) {
			AbstractTxn buyTxn = accountTxns.getTxnByID(entry.getKey());
			ArrayList<MatchedSell> sells = entry.getValue();
			sells.sort((a, b) -> Integer.compare(a.date(), b.date()));
			// Starts from the lot's raw share count at its own date and carries it forward through
			// each claim.
			long remaining = buyTxn.getValue();
			int remainingDate = buyTxn.getDateInt();
			ArrayList<MatchedSell> laterSells = new ArrayList<>();
			for (MatchedSell sell : sells) {
				int sellDate = sell.date();
				long sold = sell.shares();
				// Claims on the same day as this sell count as earlier and are deducted now.
				if (sellDate > date) {
					laterSells.add(sell);
					continue;
				}
				// When the claim is on or after the running date, the balance moves forward to the
				// claim date before subtracting. Otherwise the claimed amount is moved forward to
				// the running date instead.
				if (sellDate >= remainingDate) {
					remaining = curr.adjustValueForSplitsInt(remainingDate, remaining, sellDate) - sold;
					remainingDate = sellDate;
				} else {
					remaining -= curr.adjustValueForSplitsInt(sellDate, sold, remainingDate);
				}
			}
			// Example with no splits: a lot of 100, an earlier claim of 30 and a later claim of 50
			// leaves 100 - 30 - 50 = 20 available.
			buySet.put(entry.getKey(),
					curr.adjustValueForSplitsInt(remainingDate, remaining, date) - sharesNeededForLaterSells(laterSells));
		}
	}

	/**
	 * Finds the smallest balance at this sell's date that covers every later claim without going
	 * negative. It doubles an upper bound and then binary-searches, which relies on a larger
	 * balance never fitting worse. For example, later claims of 30 and 20 with no splits give 50.
	 */
	private long sharesNeededForLaterSells(ArrayList<MatchedSell> laterSells) {
		if (laterSells.isEmpty()) return 0;
		long low = 0;
		long high = 1;
		while (!laterSellsFit(high, laterSells)) {
			// Stops doubling before overflow and returns the bound it reached.
			if (high > (Long.MAX_VALUE / 2)) return high;
			high *= 2;
		}
		// Keeps low below the answer and high at a balance that fits until they meet.
		while (low < high) {
			long mid = low + (high-low)/2;
			if (laterSellsFit(mid, laterSells)) high = mid;
			else low = mid + 1;
		}
		return high;
	}

	/**
	 * Walks the later claims in date order from this sell's date, adjusting the balance for splits
	 * between dates, and fails as soon as it drops below zero.
	 */
	private boolean laterSellsFit(long remaining, ArrayList<MatchedSell> laterSells) {
		int remainingDate = date;
		for (MatchedSell sell : laterSells) {
			int sellDate = sell.date();
			remaining = curr.adjustValueForSplitsInt(remainingDate, remaining, sellDate) - sell.shares();
			if (remaining < 0) return false;
			remainingDate = sellDate;
		}
		return true;
	}
	
	/**
	 * Serves rows from possibleBuys, with availability from buySet and allocation from buyTable;
	 * every cell value is a formatted string.
	 */
	private class LotChooserModel
    extends AbstractTableModel
	{

		public int getRowCount() {
			return numBuys;
		}
		
		public int getColumnCount() {
			return 4;
		}

		/**
		 * Column 1 converts the split's rate between the parent account's and the split account's
		 * currencies, then shows its reciprocal as the price.
		 */
		public Object getValueAt(int row, int column) {
			Object returnVal="";
			if (column == 0) returnVal=cdf.format(possibleBuys.getTxn(row).getDateInt());
			else if (column == 1) {
				SplitTxn split =(SplitTxn) possibleBuys.getTxn(row);
				double rate = split.getRate();
				rate = CurrencyUtil.getUserRate(split.getParentTxn().getAccount().getCurrencyType(), split.getAccount().getCurrencyType(), rate);
				// A zero rate is shown as zero rather than divided into.
				if (rate != 0.0D) {
					rate = 1.0D / rate;
				}
				returnVal = StringUtils.formatShortRate(rate, dec);
			}
			else if (column == 2) {
				long s = buySet.get(possibleBuys.getTxn(row).getUUID());
				returnVal=curr.format(s, dec);
			}
			else if (column == 3) {
				// Lots without an entry show an allocation of zero.
				if (buyTable != null && buyTable.containsKey(possibleBuys.getTxn(row).getUUID())) {
					long s = buyTable.get(possibleBuys.getTxn(row).getUUID());
					returnVal=curr.format(s, dec);
				}
				else {
					returnVal=curr.format(0, dec);
				}
			}
			return returnVal;
		}

		public String getColumnName(int columnIndex) {
			switch (columnIndex)
			{
			case 0: 
				return mdGUI.getStr("table_column_date");
			case 1: 
				return mdGUI.getStr("table_column_price");
			case 2: 
				return mdGUI.getStr("shares_available");
			case 3: 
				return mdGUI.getStr("shares_allocated");
			}
			return "";
		}
		
		public boolean isCellEditable(int row, int column) {
			return column == 3;
		}

		/**
		 * Clamps the typed allocation to the range from zero to the lot's availability, stores it,
		 * then refreshes the cell and the totals.
		 */
		public void setValueAt(Object obj, int row, int column) {
			if (column ==3) {
				if (buyTable == null) {
					buyTable = new Hashtable<String, Long>();
				}
				long val = curr.parse(String.valueOf(obj), dec);
				long oldVal = curr.parse(String.valueOf(getValueAt(row, 2)), dec);
				// Example: with 40 available, typing 55 stores 40 and typing -5 stores 0.
				if (val > oldVal) val = oldVal;
				else if (val < 0) val = 0L;
				buyTable.put(possibleBuys.getTxn(row).getUUID(), val);
				fireTableCellUpdated(row, column);
				updateTotal();
			}
		}
	}
}
