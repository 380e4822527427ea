/*
 * Shows a Swing panel where the user assigns the shares of one sale of a security to earlier
 * purchase lots of that account. The constructor scans the account's transactions. Positive
 * security parts of buy/sell and dividend transactions become lots in buySet, and negative
 * buy/sell parts go into sellSet. The shares that other sales' cost basis tags already took are
 * then subtracted from those lots. Lots dated on or before the sale with shares left become the
 * table rows in txn. The table model shows buySet as available shares and buyTable as allocated
 * shares. Cell edits, FIFO and least-gain fill buyTable, and getCostBasisTag writes it out.
 * setSellTxn repeats the scan for another sale.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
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

/**
 * Listens for focus on its own cell editor so that leaving a cell commits the typed value.
 */
public class LotChooser extends JPanel implements FocusListener{
  private SecurityAccount account;
  private RootAccount rootAccount;
  private JTable table;
  private SplitTxn sell;
  /**
   * Row count for the model; kept equal to txn.getSize() at the end of the constructor and of
   * setSellTxn.
   */
  private int numBuys;
  /**
   * Allocation map from lot txn id (as String) to allocated shares (as String); null means nothing
   * is allocated yet.
   */
  private Hashtable buyTable;
  private TransactionSet tSet;
  private TxnSet accountTxns;
  /**
   * Map from lot txn id (as String) to shares still available at the sale date, as a String, after
   * split adjustment and after subtracting other sales.
   */
  private Hashtable buySet;
  /**
   * Security parts with a negative value (sales), collected once in the constructor and reused by
   * setSellTxn.
   */
  private TxnSet sellSet;
  private PelnoviaGUI mdGUI;
  /**
   * Lot transactions in table row order; row i of the model is txn.getTxn(i).
   */
  private TxnSet txn;
  private CustomDateFormat cdf;
  private UserPreferences prefs;
  /**
   * Decimal character from preferences; the grouping character passed to the currency fields is
   * whichever of '.' and ',' this is not.
   */
  private char dec;
  private CurrencyType curr;
  private JCurrencyField totalField;
  private JCurrencyField remainingField;
  private JCurrencyField cellField;
  private AbstractTableModel atm;
  private long txnID;
  /**
   * Shares sold by this sale as a positive number; remaining is shares minus total.
   */
  private long shares;
  /**
   * Sale date; lots are split-adjusted to this date and lots after it are hidden.
   */
  private int date;
  private Hashtable tagTable;
  /**
   * Sum of column 3 over all rows, as last computed by updateTotal.
   */
  private long total = 0;
  
  /**
   * Four columns: date, price, available shares (read from buySet) and allocated shares (read from
   * buyTable, the only editable one).
   */
  private class LotChooserModel extends AbstractTableModel{
    public int getRowCount(){
      return numBuys;
    }
    public int getColumnCount(){
      return 4;
    }
    public Object getValueAt(int row, int column){
      Object returnVal = "";
      if(column == 0)
          returnVal = cdf.format(txn.getTxn(row).getDateInt());
      else if(column == 1){
          SplitTxn split = (SplitTxn)txn.getTxn(row);
          double rate = split.getRate();
          // The stored rate is converted to the user's rate between the parent account's currency
          // and the security's currency, then inverted so the column shows a price per share; a
          // zero rate stays zero to avoid dividing by zero.
          rate = CurrencyUtil.getUserRate(split.getParentTxn().getAccount().getCurrencyType(), split.getAccount().getCurrencyType(), rate);
          if (rate!=0.0) rate = 1/rate;
          returnVal = StringUtils.formatShortRate(rate, dec);
      }
      else if(column == 2){
            // Every row's id is a key of buySet, because the rows are built from its keys.
            String s = (String)buySet.get(String.valueOf(txn.getTxn(row).getTxnId()));
            returnVal = curr.format(Long.parseLong(s), dec);
      }
      else if(column == 3){
        // A lot with no entry in buyTable shows zero allocated.
        if((buyTable!=null) && buyTable.containsKey(String.valueOf(txn.getTxn(row).getTxnId()))){
          String s = (String)buyTable.get(String.valueOf(txn.getTxn(row).getTxnId()));
          returnVal = curr.format(Long.parseLong(s), dec);
        }
        else{
          returnVal = curr.format(0, dec);
        }
      }
      return returnVal;
    }
    public String getColumnName(int columnIndex){
      switch(columnIndex){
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
    
    public boolean isCellEditable(int row, int column){
      return column == 3;
    }
    
    /**
     * Stores a typed allocation clamped to the range 0 to the lot's available shares: with 100
     * available, typing 150 stores 100 and typing -5 stores 0.
     */
    public void setValueAt(Object obj, int row, int column){
      if(column == 3){
        if(buyTable==null)
          buyTable = new Hashtable();
        long val = curr.parse((String)obj,dec);
        // The available amount is read back through the formatted column 2 text and parsed with
        // the same decimal character.
        long oldVal = curr.parse((String)getValueAt(row,2),dec);
        if(val>oldVal)
          val = oldVal;
        else if (val < 0) {
          val = 0;
        }
        buyTable.put(String.valueOf(txn.getTxn(row).getTxnId()), String.valueOf(val));
        fireTableCellUpdated(row,column);
        // The totals are recomputed after each edit so the total and remaining fields follow the
        // table.
        updateTotal();
      }
    }
  }
  
  /**
   * Builds the chooser from the sale split itself: its cost basis tag gives the starting
   * allocation, and its value is negated because a sale's security part is negative.
   */
  public LotChooser(SecurityAccount account, AbstractTxn atxn, PelnoviaGUI mdGUI){
    this(account, atxn.getTxnId(), TxnUtil.parseCostBasisTag((SplitTxn)atxn), atxn.getDateInt(), -1*((SplitTxn)atxn).getValue(), mdGUI);
  }
  
  
  public LotChooser(SecurityAccount account, long txnID, Hashtable tagTable, int date, long shares, PelnoviaGUI mdGUI){
    this.account = account;
    this.txnID = txnID;
    this.tagTable = tagTable;
    this.date = date;
    this.shares = shares;
    this.mdGUI = mdGUI;
    buySet = new Hashtable();
    sellSet = new TxnSet();
    prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    char com1 = dec==','? '.' : ',';
    curr = account.getCurrencyType();
    cdf = prefs.getShortDateFormatter();
    totalField = new JCurrencyField(curr, account.getRootAccount().getCurrencyTable(), dec, com1);
    remainingField = new JCurrencyField(curr, account.getRootAccount().getCurrencyTable(), dec, com1);
    // Both summary fields are display-only and change only through updateTotal.
    remainingField.setEditable(false);
    remainingField.setEnabled(false);
    totalField.setEditable(false);
    totalField.setEnabled(false);
    rootAccount = account.getRootAccount();
    tSet = rootAccount.getTransactionSet();
    accountTxns = tSet.getTransactionsForAccount(account);
    AccountUtil.sortTransactions(accountTxns, 0);
    for(int i=0; i<accountTxns.getSize(); i++){
      AbstractTxn absTxn = accountTxns.getTxn(i);
      String type = absTxn.getParentTxn().getTransferType();
      // Buy/sell transfers give lots when the security part is positive and sales when it is
      // negative; lot sizes are split-adjusted from the lot date to the sale date.
      if(type.equals("xfrtp_buysell") || type.equals("xfrtp_buysellxfr")){
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if(split.getValue()>0)
          buySet.put(String.valueOf(split.getTxnId()),  String.valueOf(curr.adjustValueForSplitsInt(split.getDateInt(),split.getValue(),date)));
        else if(split.getValue()<0){
          sellSet.addTxn(split);
        }
      }
      else if(type.equals("xfrtp_dividend")){
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if(split.getValue()>0)
          buySet.put(String.valueOf(split.getTxnId()),  String.valueOf(curr.adjustValueForSplitsInt(split.getDateInt(),split.getValue(),date)));
      }
    }
    for(int j=0; j<sellSet.getSize(); j++){
      SplitTxn stxn = (SplitTxn)sellSet.getTxn(j);
      // The sale being edited is skipped, so the shares it already holds count as available to it
      // again.
      if(stxn.getTxnId()!=txnID){
        Hashtable buys = TxnUtil.parseCostBasisTag(stxn);
        if(buys!=null){
          Enumeration e = buys.keys();
          while(e.hasMoreElements()){
            String lotId = (String)e.nextElement();
            if(buySet.containsKey(lotId)){
              String lotShares = (String)buySet.get(lotId);
              String soldShares = (String)buys.get(lotId);
              // The other sale's amount is split-adjusted from its own date to this sale's date,
              // the same way the lots were, so the subtraction uses one basis.
              long adjustedShares = curr.adjustValueForSplitsInt(stxn.getDateInt(),Long.parseLong(soldShares),date);
              long newShare = Long.parseLong(lotShares) - adjustedShares;
              buySet.put(lotId, String.valueOf(newShare));
            }
          }
        }
      }
    }
    // buyTable is the same Hashtable that was passed in, so cell edits write into the caller's
    // table until FIFO or least-gain replaces it.
    buyTable = tagTable;
    txn = new TxnSet();
    TxnSet orderSet = new TxnSet();
    int count = 0;
    Enumeration en = buySet.keys();
    while(en.hasMoreElements()){
      String idString = (String)en.nextElement();
      // Only lots dated on or before the sale and with shares left become rows; later lots and
      // lots used up by other sales are hidden.
      if((accountTxns.getTxnByID(Long.parseLong(idString))).getDateInt() <= date && Long.parseLong((String)buySet.get(idString)) > 0){
        orderSet.addTxn(accountTxns.getTxnByID(Long.parseLong(idString)));
      }
    }
    AccountUtil.sortTransactions(orderSet, 0);
    // Allocated lots are inserted at the front in date order, and the rest follow in date order:
    // with lots A, B, C by date and only B allocated, the rows are B, A, C.
    for(int order = 0; order<orderSet.getSize(); order++){
      String idString = String.valueOf(orderSet.getTxn(order).getTxnId());
      if((buyTable!=null) && (buyTable.containsKey(idString))){
        txn.insertTxnAt(orderSet.getTxn(order), count);
        count++;
      }
      else{
        txn.addTxn(orderSet.getTxn(order));
      }
    }
    numBuys = txn.getSize();
    atm = new LotChooserModel();
    cellField = new JCurrencyField(account.getCurrencyType(), rootAccount.getCurrencyTable(), dec, com1);
    cellField.setBorder(null);
    cellField.addFocusListener(this);
    cellField.setAllowQuickDecimal(false);
    cellField.updatePreferences(prefs);
    table = new JTable(atm);
    // Only column 3 gets the currency field as editor, which matches isCellEditable.
    table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(cellField));
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    // All cells are right-aligned, including the date column.
    table.setDefaultRenderer(Object.class, renderer);
    JScrollPane jsp = new JScrollPane(table);
    setLayout(new GridBagLayout());
    add(jsp, AwtUtil.getConstraints(0, 0, 1, 1, 4, 1, true, true));
    add(new JLabel(mdGUI.getStr("total") + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(2, 1, 1, 0, 1,1, true, true));
    add(totalField, AwtUtil.getConstraints(3, 1, 1, 0, 1,1, true, true));
    add(new JLabel(mdGUI.getStr("shares_remaining") + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(2, 2, 1, 0, 1,1, true, true));
    add(remainingField, AwtUtil.getConstraints(3, 2, 1, 0, 1,1, true, true));
    setSize(300, 300);
    updateTotal();
    remainingField.setValue(shares-total);
  }
  
  public PelnoviaGUI getMdGUI(){
    return mdGUI;
  }
  
  public CustomDateFormat getDateFormat(){
    return cdf;
  }
  
  public void focusGained(FocusEvent evt){}
  
  /**
   * Commits an edit in progress when the cell field loses focus, so the value reaches setValueAt
   * before other controls read the total.
   */
  public void focusLost(FocusEvent evt){
    stopEditing();
  }
  
  /**
   * Sums column 3 through the model, so only allocations for shown rows count toward the total.
   */
  public void updateTotal(){
    total = 0;
    for(int g=0; g<atm.getRowCount(); g++){
      String s = (String)atm.getValueAt(g,3);
      total+=curr.parse(s,dec);
    }
    totalField.setValue(total);
    remainingField.setValue(shares-total);
  }
  
  public long getTotal(){
    return total;
  }
  
  /**
   * Writes buyTable as "id:shares;" for each entry, for example "12:500;7:300;", in the
   * Hashtable's enumeration order; returns an empty string when buyTable is null, and keeps
   * entries set to zero.
   */
  public String getCostBasisTag(){
    String s="";
    if(buyTable==null)
        return s;
    Enumeration e = buyTable.keys();
    while(e.hasMoreElements()){
      String txnID = (String)e.nextElement();
      s +=(txnID+":");
      String shares = String.valueOf(Long.parseLong((String)buyTable.get(txnID)));
      s+=(shares+";");
    }
    return s;
  }
  
  public void stopEditing(){
    table.getColumnModel().getColumn(3).getCellEditor().stopCellEditing();
  }
  
  /**
   * Commits any edit, then fills lots oldest first, taking whole lots until the rest of the sale
   * fits. Selling 150 with lots of 100 and 80 allocates 100 and 50. It builds a new buyTable, so
   * the caller's table is no longer written to.
   */
  public void calculateFifo(){
    stopEditing();
    // A clone is sorted so the table's row order stays unchanged.
    TxnSet tempSet = txn.cloneTxns();
    AccountUtil.sortTransactions(tempSet, 0);
    long sold = shares;
    buyTable = new Hashtable();

    for(int i=0; i<tempSet.getSize() && sold>0; i++){
      String s = (String)buySet.get(String.valueOf(tempSet.getTxn(i).getTxnId()));
      if(sold<=Long.parseLong(s)){
        buyTable.put(String.valueOf(tempSet.getTxn(i).getTxnId()), String.valueOf(sold));
        sold = 0;
      }
      else{
        buyTable.put(String.valueOf(tempSet.getTxn(i).getTxnId()), s);
        sold -= Long.parseLong(s);
      }
    }
    updateTotal();
    atm.fireTableDataChanged();
  }
  
  /**
   * Same greedy fill as calculateFifo, but the lots are taken in ascending order of their stored
   * rate, with ties ordered by date entered and then by txn id.
   */
  public void calculateLeastGain(){
    stopEditing();
    TxnSet tempSet = txn.cloneTxns();
    quicksortAscending(tempSet, 0, tempSet.getSize()-1);
    long sold = shares;
    buyTable = new Hashtable();

    for(int i=0; i<tempSet.getSize() && sold>0; i++){
      String s = (String)buySet.get(String.valueOf(tempSet.getTxn(i).getTxnId()));
      if(sold<=Long.parseLong(s)){
        buyTable.put(String.valueOf(tempSet.getTxn(i).getTxnId()), String.valueOf(sold));
        sold = 0;
      }
      else{
        buyTable.put(String.valueOf(tempSet.getTxn(i).getTxnId()), s);
        sold -= Long.parseLong(s);
      }
    }
    updateTotal();
    atm.fireTableDataChanged();
  }
  
  /**
   * In-place quicksort of transactions by compRate, recursing only on ranges with more than one
   * element.
   */
  private void quicksortAscending(TxnSet transactions, int first, int last){
    if(first<last){
      int piv_index = partitionAscending(transactions, first, last);
      if(piv_index-1-first>0)
        quicksortAscending(transactions, first, piv_index-1);
      if(last-piv_index>1)
        quicksortAscending(transactions, piv_index,last);
    }
  }
  
  private int partitionAscending(TxnSet transactions, int firstIdx, int lastIdx){
    SplitTxn pivot;
    int first,last,pivotIdx;
    // The pivot is the middle element of the range, and the two scans move inward from both ends,
    // swapping out-of-place pairs until they cross.
    pivotIdx = (lastIdx-firstIdx)/2 + firstIdx ;
    pivot = (SplitTxn)transactions.getTxnAt(pivotIdx);
    first = firstIdx;
    last = lastIdx;
    while(true){
      while(last >= firstIdx && compRate((SplitTxn)transactions.getTxnAt(last),pivot) > 0) last--;
      while(first <= lastIdx && compRate((SplitTxn)transactions.getTxnAt(first),pivot) < 0) first++;
      if(first < last)
        transactions.swap(first,last);
      else
        return last;
    }
  }
  
  /**
   * Only the sign of the result is used: the rate difference when the rates differ, otherwise the
   * date-entered comparison.
   */
  public double compRate(SplitTxn t1, SplitTxn t2){
    double diff = t1.getRate()-t2.getRate();
    if(diff==0)
      return compDateEntered(t1,t2);
    else
      return diff;
  }
  
  /**
   * The earlier-entered transaction sorts first; equal entry times fall back to the txn id
   * difference.
   */
  public int compDateEntered(SplitTxn t1, SplitTxn t2){
    long dt1 = t1.getDateEntered();
    long dt2 = t2.getDateEntered();
    if(dt1< dt2)
      return -1;
    else if(dt1 > dt2)
      return 1;
    else
      return (int)(t1.getTxnId()-t2.getTxnId());
  }
  
  /**
   * Points the chooser at another sale. It recomputes shares, date and available lots, and takes
   * the allocation from that sale's cost basis tag. The sellSet from construction is reused, so a
   * sale added since then is not subtracted.
   */
  public void setSellTxn(SplitTxn sellTxn){
    shares = -1*sellTxn.getValue();
    date = sellTxn.getDateInt();
    buySet = new Hashtable();
    for(int i=0; i<accountTxns.getSize(); i++){
      AbstractTxn absTxn = accountTxns.getTxn(i);
      String type = absTxn.getParentTxn().getTransferType();
      if(type.equals("xfrtp_buysell") || type.equals("xfrtp_buysellxfr")){
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if(split.getValue()>0)
          buySet.put(String.valueOf(split.getTxnId()),  String.valueOf(curr.adjustValueForSplitsInt(split.getDateInt(),split.getValue(),date)));
      }
      else if(type.equals("xfrtp_dividend")){
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if(split.getValue()>0)
          buySet.put(String.valueOf(split.getTxnId()),  String.valueOf(curr.adjustValueForSplitsInt(split.getDateInt(),split.getValue(),date)));
      }
    }
    for(int j=0; j<sellSet.getSize(); j++){
      SplitTxn stxn = (SplitTxn)sellSet.getTxn(j);
      if(stxn.getTxnId()!=sellTxn.getTxnId()){
        Hashtable buys = TxnUtil.parseCostBasisTag(stxn);
        if(buys!=null){
          Enumeration e = buys.keys();
          while(e.hasMoreElements()){
            String lotId = (String)e.nextElement();
            if(buySet.containsKey(lotId)){
              String lotShares = (String)buySet.get(lotId);
              String soldShares = (String)buys.get(lotId);
              long adjustedShares = curr.adjustValueForSplitsInt(stxn.getDateInt(),Long.parseLong(soldShares),date);
              long newShare = Long.parseLong(lotShares) - adjustedShares;
              buySet.put(lotId, String.valueOf(newShare));
            }
          }
        }
      }
    }
    // Unlike the constructor, the allocation comes directly from the sale's tag, not from a table
    // supplied by the caller.
    buyTable = TxnUtil.parseCostBasisTag(sellTxn);
    txn = new TxnSet();
    TxnSet orderSet = new TxnSet();
    int count = 0;
    Enumeration en = buySet.keys();
    while(en.hasMoreElements()){
      String idString = (String)en.nextElement();
      if((accountTxns.getTxnByID(Long.parseLong(idString))).getDateInt() <= date && Long.parseLong((String)buySet.get(idString)) > 0){
        orderSet.addTxn(accountTxns.getTxnByID(Long.parseLong(idString)));
      }
    }
    AccountUtil.sortTransactions(orderSet, 0);
    for(int order = 0; order<orderSet.getSize(); order++){
      String idString = String.valueOf(orderSet.getTxn(order).getTxnId());
      if((buyTable!=null) && (buyTable.containsKey(idString))){
        txn.insertTxnAt(orderSet.getTxn(order), count);
        count++;
      }
      else{
        txn.addTxn(orderSet.getTxn(order));
      }
    }
    numBuys = txn.getSize();
    // The model is refreshed before updateTotal, so the total is read from the new rows.
    atm.fireTableDataChanged();
    updateTotal();
  }
}
