/*
 * Builds a four-column table panel for dividing one sell split's shares among earlier buy and
 * dividend lots of the same account. The constructor, and later setSellTxn, loads every lot into
 * buySet as UUID to share count, restated to the sell date, then subtracts what other sells' cost
 * basis tags already claim. Lots dated on or before the sell that still hold shares become the
 * rows, with lots named in the current tag first. Allocations live in buyTable, which column 3
 * edits, calculateFifo or calculateLeastGain fill, updateTotal sums and getCostBasisTag
 * serializes.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;

import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/** Panel for allocating the shares of a sale against earlier purchase lots */

public class LotChooser extends JPanel implements FocusListener {

  private Account account;
  private AccountBook book;
  private JTable table;
  private SplitTxn sell;
  /**
   * Row count the table model reports; kept equal to the size of possibleBuys after each rebuild.
   */
  private int numBuys;
  /**
   * Allocation map from buy split UUID to shares assigned to that lot; null when the sell had no
   * tag and nothing has been edited or calculated yet.
   */
  private Hashtable<String, Long> buyTable;

  private TransactionSet tSet;
  private TxnSet accountTxns;

  /**
   * Shares still available per lot UUID after other sells' claims are subtracted; values can reach
   * zero or below, and such lots are filtered out of the rows.
   */
  private HashMap<String, Long> buySet;
  /**
   * Sell splits of the account, collected only in the constructor and reused by setSellTxn.
   */
  private TxnSet sellSet;
  private PelnoviaGUI mdGUI;
  /**
   * Candidate lots in display order; row i of the table is getTxn(i) of this set.
   */
  private TxnSet possibleBuys;
  private CustomDateFormat cdf;
  private UserPreferences prefs;

  private char dec;
  private CurrencyType curr;
  private JCurrencyField totalField;
  private JCurrencyField remainingField;
  private JCurrencyField cellField;
  private AbstractTableModel atm;

  private String txnID; //UUID of transaction being edited
  private long shares; //number of shares to allocate
  private int date; //date of transaction being edited in YYYYMMDD format
  private Hashtable<String, Long> tagTable;
  /**
   * Sum of the allocated column, recomputed from the table by updateTotal.
   */
  private long total = 0L;

  /**
   * Takes the UUID, parsed cost basis tag and date from an existing sell split; the argument must
   * be a SplitTxn, and sells carry negative values, so a value of -500 yields 500 shares to
   * allocate.
   */
  public LotChooser(Account account, AbstractTxn atxn, PelnoviaGUI mdGUI) {
    this(
      account, atxn.getUUID(),
        TxnUtil.parseCostBasisTag((SplitTxn) atxn), atxn.getDateInt(),
        -1L * (((SplitTxn) atxn).getValue()),
        mdGUI);
  }

  public LotChooser(
    Account account, String txnID, Hashtable<String, Long> tagTable,
    int date, long shares, PelnoviaGUI mdGUI) {

    this.account = account;
    this.txnID = txnID;
    this.tagTable = tagTable;
    this.date = date;
    this.shares = shares;
    this.mdGUI = mdGUI;

    book = account.getBook();
    buySet = new HashMap<String, Long>();
    sellSet = new TxnSet();
    prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    // The currency fields get the other of comma and period as their alternate decimal character.
    char otherDec = (dec == ',') ? '.' : ',';

    curr = account.getCurrencyType();
    cdf = prefs.getShortDateFormatter();
    totalField = new JCurrencyField(curr, book.getCurrencies(), dec, otherDec);
    remainingField = new JCurrencyField(curr, book.getCurrencies(), dec, otherDec);

    //gray out total and remaining shares fields
    remainingField.setEditable(false);
    remainingField.setEnabled(false);
    totalField.setEditable(false);
    totalField.setEnabled(false);

    tSet = book.getTransactionSet();
    accountTxns = tSet.getTransactionsForAccount(account);
    AccountUtil.sortTransactions(accountTxns, 0);

    //Process Buys and Sells to initialize buySet and sellSet
    for (int i = 0; i < accountTxns.getSize(); i++) {
      AbstractTxn absTxn = accountTxns.getTxn(i);
      // Lots and sells are recognized by the transfer type of the parent transaction, not by the
      // split itself.
      String type = absTxn.getParentTxn().getTransferType();

      if (type.equals("xfrtp_buysell") ||
          type.equals("xfrtp_buysellxfr")) {
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());

        // A positive security value adds shares and becomes a lot; a negative one is a disposal
        // kept for the subtraction pass; zero is ignored.
        if (split.getValue() > 0L) {
          // Passing the lot's own date and the sell date restates every lot against the same date,
          // so lots on either side of a stock split can be compared with the sell's share count.
          long sharesBought =
            curr.adjustValueForSplitsInt
              (split.getDateInt(), split.getValue(), date);

          buySet.put(split.getUUID(), sharesBought);
        } else if (split.getValue() < 0L) {
          sellSet.addTxn(split);
        }
      } else if (type.equals("xfrtp_dividend")) {
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());

        if (split.getValue() > 0L) {
          long sharesBought =
            curr.adjustValueForSplitsInt
              (split.getDateInt(), split.getValue(), date);

          buySet.put(split.getUUID(), sharesBought);
        }
      }
    }

    //remove sells from buy set
    for (int j = 0; j < sellSet.getSize(); j++) {
      SplitTxn stxn = (SplitTxn) sellSet.getTxn(j);

      // The sell being edited is skipped so its own earlier allocation does not shrink the lots it
      // may choose from again.
      if (!stxn.getUUID().equals(txnID)) {
        Hashtable<String, Long> buys = TxnUtil.parseCostBasisTag(stxn);

        // A sell with no tag claims no shares.
        if (buys == null) continue;

        for (String buyID : buys.keySet()) {
          // Claims on lots absent from buySet are ignored.
          if (buySet.containsKey(buyID)) {
            long buyShares = buySet.get(buyID);
            long soldShares = buys.get(buyID);
            // The claimed shares are restated from the other sell's date to this sell's date
            // before subtracting; for example a lot of 100 with 40 claimed leaves 60.
            long adjustedShares =
              curr.adjustValueForSplitsInt(stxn.getDateInt(), soldShares, date);

            long newShare = buyShares - adjustedShares;
            buySet.put(buyID, newShare);
          }
        }
      }
    }

    // buyTable is the very Hashtable passed in, so edits through setValueAt show up in the
    // caller's reference until a calculate method replaces the map.
    buyTable = tagTable;

    possibleBuys = new TxnSet();
    TxnSet orderSet = new TxnSet();
    int count = 0;  //number of buys with costbasis tag
    int order;

    // Only lots dated no later than the sell and with a positive remainder become rows.
    for (String idString : buySet.keySet()) {
      if (accountTxns.getTxnByID(idString).getDateInt() <= date) {
        if (buySet.get(idString) > 0) {
          orderSet.addTxn(accountTxns.getTxnByID(idString));
        }
      }
    }

    AccountUtil.sortTransactions(orderSet, 0);

    // Tagged lots are inserted at position count, keeping their sorted order at the front, and the
    // rest are appended; sorted lots A, B, C with only C tagged give rows C, A, B.
    for (order = 0; order < orderSet.getSize(); order++) {
      String idString = orderSet.getTxn(order).getUUID();

      //buys already in the cost basis tag are listed first
      if ((buyTable != null) && buyTable.containsKey(idString)) {
        possibleBuys.insertTxnAt(orderSet.getTxn(order), count);
        count++;
      }
      else {
        possibleBuys.addTxn(orderSet.getTxn(order));
      }
    }

    numBuys = possibleBuys.getSize();

    // The model reads numBuys and possibleBuys, so it must be created after they are filled.
    atm = new LotChooserModel();
    cellField = new JCurrencyField(account.getCurrencyType(), book.getCurrencies(), dec, otherDec);
    cellField.setBorder(null);
    // Losing focus commits the pending cell edit through focusLost.
    cellField.addFocusListener(this);
    cellField.setAllowQuickDecimal(false);
    cellField.updatePreferences(prefs);

    table = new JTable(atm);
    table.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
    // Column 3 is the only editable column, and it edits through the currency field.
    table.getColumnModel().getColumn(3).setCellEditor(
      new DefaultCellEditor(cellField));
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    table.setDefaultRenderer(Object.class, renderer);

    JScrollPane jsp = new JScrollPane(table);
    
    setLayout(new GridBagLayout());
    add(jsp, AwtUtil.getConstraints(0, 0, 1f, 1f, 4, 1, true, true));
    add(new JLabel(mdGUI.getStr("total") + ":  ", JLabel.RIGHT),
      AwtUtil.getConstraints(2, 1, 1f, 0f, 1, 1, true, true));
    add(totalField, AwtUtil.getConstraints(3, 1, 1f, 0f, 1, 1, true, true));
    add(new JLabel(mdGUI.getStr("shares_remaining") + ":  ", JLabel.RIGHT), AwtUtil.getConstraints(2, 2,
            1f, 0f, 1, 1, true, true));
    add(remainingField, AwtUtil.getConstraints(3, 2, 1f, 0f, 1, 1, true, true));

    setSize(300, 300);
    updateTotal();

    remainingField.setValue(shares - total);
  }

  public PelnoviaGUI getMdGUI() {
    return mdGUI;
  }

  public CustomDateFormat getDateFormat() {
    return cdf;
  }

  public void focusGained(FocusEvent evt) {
    //not needed
  }

  /**
   * Stopping the editor pushes the typed text into setValueAt, so a value is not lost when focus
   * moves elsewhere.
   */
  public void focusLost(FocusEvent evt) {
    stopEditing();
  }

  /**
   * Sums by parsing the formatted column 3 text back into longs, so rows without an entry in
   * buyTable count as zero; remaining is shares minus that sum.
   */
  public void updateTotal() {
    total = 0L;

    String s;

    for (int g = 0; g < atm.getRowCount(); g++) {
      s = (String) atm.getValueAt(g, 3);
      total += curr.parse(s, dec);
    }

    totalField.setValue(total);
    remainingField.setValue(shares - total);
  }

  public long getTotal() {
    return total;
  }

  /**
   * Emits one "uuid:shares;" entry per allocated lot, in the Hashtable's iteration order; for
   * example a single lot a with 100 gives "a:100;". With no allocation map it returns an empty
   * tag.
   */
  public String getCostBasisTag() {
    String s = "";

    if (buyTable == null) {
      return s;
    }

    for (String txnID : buyTable.keySet()) {
      s += txnID + ":"
        + String.valueOf(buyTable.get(txnID)) + ";";
    }

    return s;
  }

  /**
   * The calculate methods call this first so a pending edit is applied before buyTable is
   * replaced, instead of being written into the new allocation afterwards.
   */
  public void stopEditing() {
    table.
      getColumnModel().getColumn(3).getCellEditor().stopCellEditing();

  }

  /**
   * Fills whole lots in date order until the remainder fits in one lot; with 150 shares and lots
   * of 100 then 80 it assigns 100 and 50. Shares beyond all lots stay unallocated and show in the
   * remaining field.
   */
  public void calculateFifo() {
    stopEditing();

    //sort txns by date
    TxnSet tempSet = possibleBuys.cloneTxns();
    AccountUtil.sortTransactions(tempSet, 0);
    long sold = shares;
    buyTable = new Hashtable<String, Long>();

    int i;
    long available;

    for (i = 0; (i < tempSet.getSize()) && (sold > 0); i++) {
      available = buySet.get(tempSet.getTxn(i).getUUID());

      if (sold <= available) {
        buyTable.put(tempSet.getTxn(i).getUUID(), sold);
        sold = 0;
      } else {
        buyTable.put(
          tempSet.getTxn(i).getUUID(), available);
        sold -= available;
      }
    }

    updateTotal();
    atm.fireTableDataChanged();
  }

  /**
   * Same filling rule as calculateFifo, but lots are taken in ascending getRate order, ties broken
   * by entry time and then UUID, via quicksortAscending.
   */
  public void calculateLeastGain() {
    stopEditing();

    //sort txns by price
    TxnSet tempSet = possibleBuys.cloneTxns();
    quicksortAscending(tempSet, 0, tempSet.getSize() - 1);
    long sold = shares;
    buyTable = new Hashtable<String, Long>();

    int i;
    long available;

    for (i = 0; (i < tempSet.getSize()) && (sold > 0); i++) {
      available = buySet.get(tempSet.getTxn(i).getUUID());

      if (sold <= available) {
        buyTable.put(tempSet.getTxn(i).getUUID(), sold);
        sold = 0;
      } else {
        buyTable.put(tempSet.getTxn(i).getUUID(),
          available);
        sold -= available;
      }
    }

    updateTotal();
    atm.fireTableDataChanged();
  }

  private class LotChooserModel extends AbstractTableModel {
    public LotChooserModel() {
      super();
    }

    public int getRowCount() {
      return numBuys;
    }

    public int getColumnCount() {
      return 4;
    }

    public Object getValueAt(int row, int column) {
      Object returnVal = "";

      if (column == 0) {
        // Dates are shown through the short date formatter taken from the user preferences.
        returnVal = cdf.format(possibleBuys.getTxn(row).getDateInt());
      } else if (column == 1) {
        SplitTxn split = (SplitTxn) possibleBuys.getTxn(row);
        // The raw rate is converted with the parent account's and the split account's currencies,
        // then inverted for display.
        double rate = split.getRate();
        rate =
          CurrencyUtil.getUserRate(
            split.getParentTxn().getAccount().getCurrencyType(),
            split.getAccount().getCurrencyType(), rate);

        // A zero rate is left as zero instead of dividing by it.
        if (rate != 0) {
          rate = 1.0 / rate;
        }

        returnVal = StringUtils.formatShortRate(rate, dec);
      } else if (column == 2) {
        // Shows the shares still available in buySet, not the lot's original size.
        long buyShares = buySet.get(possibleBuys.getTxn(row).getUUID());
        returnVal = curr.format(buyShares, dec);
      } else if (column == 3) {
        // Lots without an allocation entry display a formatted zero.
        if ((buyTable != null) && buyTable.containsKey(possibleBuys.getTxn(row).getUUID())) {
          long allocated = buyTable.get(possibleBuys.getTxn(row).getUUID());
          returnVal = curr.format(allocated, dec);
        } else {
          returnVal = curr.format(0L, dec);
        }
      }

      return returnVal;
    }

    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return mdGUI.getStr("table_column_date");
        //date column
        case 1:
          return mdGUI.getStr("table_column_price");
        //price column
        case 2:
          return mdGUI.getStr("shares_available");
        //shares available column
        case 3:
          return mdGUI.getStr("shares_allocated");

        //shares allocated column
        default:
          return "";
      }
    }

    public boolean isCellEditable(int row, int column) {
      return column == 3;
    }

    /**
     * Clamps the typed value to the range from zero to the shares available, read back by parsing
     * column 2; with 80 available, 100 becomes 80 and -5 becomes 0.
     */
    public void setValueAt(Object obj, int row, int column) {
      if (column == 3) {
        // The map is created on the first edit when the sell had no tag.
        if (buyTable == null) {
          buyTable = new Hashtable<String, Long>();
        }

        long val = curr.parse(String.valueOf(obj), dec);

        //maximum value is equal to number of shares available
        long oldVal = curr.parse(String.valueOf(getValueAt(row, 2)), dec);

        if (val > oldVal) {
          val = oldVal;
        } else if (val < 0L) {
          val = 0L;
        }

        // Rows are keyed by the lot's UUID, so the entry survives row reordering.
        buyTable.put(possibleBuys.getTxn(row).getUUID(), val);

        fireTableCellUpdated(row, column);
        updateTotal();
      }
    }
  }

  /**
   * Sorts the index range in place by compRate; the right-hand call starts at the returned index
   * itself because the partition returns a boundary rather than the pivot's final slot.
   */
  private void quicksortAscending(
    TxnSet transactions, int first, int last) {
    if (first < last) {
      int piv_index = partitionAscending(transactions, first, last);

      if ((piv_index - 1) - first > 0) {
        quicksortAscending(transactions, first, piv_index - 1);
      }

      if (last - piv_index > 1) {
        quicksortAscending(transactions, piv_index, last);
      }
    }
  }

  /**
   * Uses the middle element as pivot and scans inward from both ends, swapping out-of-order pairs
   * until the scans meet, then returns the right scan's index.
   */
  private int partitionAscending(
    TxnSet transactions, int firstIdx, int lastIdx) {
    int pivotIdx = (lastIdx - firstIdx) / 2 + firstIdx;
    SplitTxn pivot =
      (SplitTxn) transactions.getTxnAt(pivotIdx);
    int first = firstIdx;
    int last = lastIdx;

    while (true) {
      // The bound checks keep each scan inside the original range.
      while ((last >= firstIdx) &&
          (compRate((SplitTxn) transactions.getTxnAt(last),
            pivot) > 0)) {
        last--;
      }

      while ((first <= lastIdx) &&
          (compRate((SplitTxn) transactions.getTxnAt(first),
            pivot) < 0)) {
        first++;
      }

      if (first >= last) {
        return last;
      }

      transactions.swap(first, last);
    }
  }

  /**
   * Only the sign of the result is used by the partition; equal rates fall back to
   * compDateEntered.
   */
  public double compRate(SplitTxn t1, SplitTxn t2) {
    double diff = t1.getRate() - t2.getRate();

    return ((diff == 0) ? compDateEntered(t1, t2) : diff);
  }

  /**
   * Orders by entry time and then by UUID string, so two distinct splits compare as equal only
   * when their UUIDs match.
   */
  public int compDateEntered(SplitTxn t1, SplitTxn t2) {
    long dt1 = t1.getDateEntered();
    long dt2 = t2.getDateEntered();

    if (dt1 < dt2) {
      return -1;
    }

    if (dt1 > dt2) {
      return 1;
    }

    return t1.getUUID().compareTo(t2.getUUID());
  }

  /**
   * Prepares the panel for a new sell split transaction
   */
  public void setSellTxn(SplitTxn sellTxn) {
    // Shares and date are derived the same way as in the convenience constructor.
    shares = ( -1L * (sellTxn.getValue()));
    date = sellTxn.getDateInt();
    // Lots are rebuilt from scratch, while sellSet from the constructor is reused for the
    // subtraction.
    buySet = new HashMap<String, Long>();

    //Process Buys to initialize buySet
    for (int i = 0; i < accountTxns.getSize(); i++) {
      AbstractTxn absTxn = accountTxns.getTxn(i);
      String type = absTxn.getParentTxn().getTransferType();

      if (type.equals("xfrtp_buysell") ||
          type.equals("xfrtp_buysellxfr")) {
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());

        if (split.getValue() > 0L) {
          buySet.put(
            split.getUUID(),
            curr.adjustValueForSplitsInt
              (split.getDateInt(), split.getValue(), date));
        }
      } else if (type.equals("xfrtp_dividend")) {
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());

        if (split.getValue() > 0L) {
          buySet.put(
            split.getUUID(),
            curr.adjustValueForSplitsInt
              (split.getDateInt(), split.getValue(), date));
        }
      }
    }

    //remove sells from buy set
    for (int j = 0; j < sellSet.getSize(); j++) {
      SplitTxn stxn = (SplitTxn) sellSet.getTxn(j);

      // The new sell's own tag is excluded from the subtraction, as in the constructor.
      if (!stxn.getUUID().equals(sellTxn.getUUID())) {
        Hashtable<String, Long> buys = TxnUtil.parseCostBasisTag(stxn);

        if (buys == null) continue;

        for (String str : buys.keySet()) {
          if (buySet.containsKey(str)) {
            long available = buySet.get(str);
            long soldShares = buys.get(str);
            long adjustedShares =
              curr.adjustValueForSplitsInt(stxn.getDateInt(), soldShares, date);
            long newShare = available - adjustedShares;

            buySet.put(str, newShare);
          }
        }
      }
    }

    // The allocation now comes from the new sell's tag and may be null.
    buyTable = TxnUtil.parseCostBasisTag(sellTxn);

    possibleBuys = new TxnSet();
    TxnSet orderSet = new TxnSet();
    int count = 0;  //number of buys with costbasis tag
    int order;

    for (String idString : buySet.keySet()) {
      if (accountTxns.getTxnByID(idString).getDateInt() <= date) {
        if (buySet.get(idString) > 0) {
          orderSet.addTxn(accountTxns.getTxnByID(idString));
        }
      }
    }

    AccountUtil.sortTransactions(orderSet, 0);

    for (order = 0; order < orderSet.getSize(); order++) {
      String idString = orderSet.getTxn(order).getUUID();

      //buys already in the cost basis tag are listed first
      if ((buyTable != null) && buyTable.containsKey(idString)) {
        possibleBuys.insertTxnAt(orderSet.getTxn(order), count);
        count++;
      }
      else {
        possibleBuys.addTxn(orderSet.getTxn(order));
      }
    }

    numBuys = possibleBuys.getSize();
    // Firing the change makes the table read the new row count and rows before the totals are
    // recomputed from them.
    atm.fireTableDataChanged();
    updateTotal();
  }
}
