/*
 * Shows a modal dialog for matching the sells in one security account against purchase lots. A
 * sell is the security split of a buy/sell or buy/sell-transfer transaction whose value is
 * negative. The sells fill a table, and a `LotChooser` edits the lots for the selected sell; that
 * choice is stored as the sell's `cost_basis` tag. Every sell's tag is saved when the dialog
 * opens, so Cancel can write the saved values back. OK writes the chooser's edit onto the current
 * sell, then closes only if every sell's allocated share count matches the shares sold.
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
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class HeavyLotIDPanel extends SecondaryDialog implements ListSelectionListener, OKButtonListener {

  private SecurityAccount account;

  private PelnoviaGUI mdGUI;

  private RootAccount rootAccount;

  private TransactionSet tSet;
  /**
   * All transactions of this account, sorted once in the constructor. `replaceData` looks
   * transactions up here by ID.
   */
  private TxnSet accountTxns;
  /**
   * The sell whose lots the chooser is editing. `updateBuyList` writes the chooser's tag onto this
   * transaction.
   */
  private AbstractTxn sellTxn;

  private JTable sellTable;

  private LotChooser lc;

  /**
   * Holds only sells, in the sorted account order. Table rows index straight into this set.
   */
  private TxnSet sellSet;

  /**
   * Maps each sell's transaction ID, as a string, to its `cost_basis` tag at open time. A sell
   * that had no tag is stored as an empty string.
   */
  private Hashtable saveDataTable;

  private CustomDateFormat cdf;

  private UserPreferences prefs;
  private CurrencyType curr;
  private char dec;
  private char comChar;

  public HeavyLotIDPanel(SecurityAccount account, PelnoviaGUI mdGUI) {
    super(mdGUI, (java.awt.Frame) null, mdGUI.getStr("heavy_lot_panel"), true);
    this.account = account;
    this.mdGUI = mdGUI;

    prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    curr = account.getCurrencyType();
    cdf = new CustomDateFormat(prefs.getShortDateFormat());

    sellSet = new TxnSet();

    JPanel mainPanel = new JPanel(new GridBagLayout());

    rootAccount = account.getRootAccount();
    tSet = rootAccount.getTransactionSet();

    accountTxns = tSet.getTransactionsForAccount(account);
    AccountUtil.sortTransactions(accountTxns, 0);

    for (int i = 0; i < accountTxns.getSize(); i++) {
      AbstractTxn absTxn = accountTxns.getTxn(i);
      String type = absTxn.getParentTxn().getTransferType();
      // Only buy/sell and buy/sell-transfer parents are checked. The security split is found from
      // the parent transaction, not taken from the listed transaction itself.
      if (type.equals("xfrtp_buysell") || type.equals("xfrtp_buysellxfr")) {
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        // A matching parent with no security split is reported on standard error and left out of
        // the table.
        if (split == null) {
          System.err.println("HeavyLOTIDPanel constructor null split found.");
        } else if (split.getValue() < 0) {
          sellSet.addTxn(split);
        }
      }
    }

    if (sellSet != null) {
      // The chooser starts on the first sell, the same one `sellTxn` is set to at the end of the
      // constructor.
      lc = new LotChooser(account, sellSet.getTxn(0), mdGUI);
      saveDataTable = new Hashtable();
      for (int j = 0; j < sellSet.getSize(); j++) {
        String txnID = String.valueOf(sellSet.getTxn(j).getTxnId());
        String shareTag = sellSet.getTxn(j).getTag("cost_basis");
        if (shareTag != null) {
          saveDataTable.put(txnID, shareTag);
        } else {
          saveDataTable.put(txnID, "");
        }
      }
    }

    // Selecting a row makes the chooser edit that sell. The table allows one row at a time.
    LotTableModel atm = new LotTableModel();
    sellTable = new JTable(atm);
    sellTable.getSelectionModel().addListSelectionListener(this);
    sellTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    int y = 0;
    mainPanel.add(new JTextPanel(mdGUI.getStr("match_lots2")),
        AwtUtil.getConstraints(0, y++, 1, 0, 6, 1, true, true));
    mainPanel.add(Box.createVerticalStrut(8),
        AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, false, false));
    mainPanel.add(new JScrollPane(sellTable),
        AwtUtil.getConstraints(0, y, 1, 1, 2, 1, true, true));
    mainPanel.add(Box.createHorizontalStrut(8),
        AwtUtil.getConstraints(2, y, 0, 0, 1, 1, false, false));
    mainPanel.add(lc, AwtUtil.getConstraints(3, y++, 1, 1, 3, 1, true, true));

    mainPanel.add(Box.createVerticalStrut(12),
        AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, false, false));
    mainPanel.add(new OKButtonPanel(mdGUI, this),
        AwtUtil.getConstraints(0, y++, 1, 0, 6, 1, true, false));
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    getContentPane().add(mainPanel);
    // This matches the chooser's initial sell, so the first `updateBuyList` writes onto the
    // transaction the chooser was built for.
    sellTxn = sellSet.getTxn(0);
    AwtUtil.setupWindow(this, 800, 300, 4);
  }
  
  public PelnoviaGUI getMdGUI() {
    return mdGUI;
  }

  public char getChar() {
    return dec;
  }

  public CurrencyType getCurrType() {
    return curr;
  }

  public CustomDateFormat getDateFormat() {
    return cdf;
  }
  
  private void okButtonPressed() {
    lc.stopEditing();
    updateBuyList();
    boolean ok = sharesCheck();
    if (ok) {
      goAwayNow();
    }
  }

  private void cancelButtonPressed() {
    replaceData();
    goAwayNow();
  }

  /**
   * Button 0 is OK and button 2 is Cancel. Any other number does nothing.
   */
  public void buttonPressed(int buttonNum) {
    if (buttonNum==0)
      okButtonPressed();
    else if(buttonNum==2)
      cancelButtonPressed();
  }

  private class LotTableModel extends AbstractTableModel {
    public int getRowCount() {
      return sellSet.getSize();
    }

    public int getColumnCount() {
      return 3;
    }

    public Object getValueAt(int row, int column) {
      Object returnVal = "";
      if (column == 0) {
        returnVal = cdf.format(sellSet.getTxn(row).getDateInt());
      } else if (column == 1) {
        // The split's rate is converted to the user's rate between the parent account's currency
        // and the split account's currency. It is then inverted to give a price per share; a zero
        // rate is shown as zero.
        SplitTxn split = (SplitTxn) sellSet.getTxn(row);
        double rate = split.getRate();
        rate = CurrencyUtil.getUserRate(split.getParentTxn().getAccount().getCurrencyType(),
                                        split.getAccount().getCurrencyType(), rate);
        if(rate!=0L)
          rate = 1.0/rate;
        returnVal = StringUtils.formatShortRate(rate, dec);
      } else if (column == 2) {
        // Sell values are negative, so they are negated to show a positive share count. For
        // example, a value of -150 shows as 150.
        returnVal = curr.format(-1 * ((SplitTxn) sellSet.getTxn(row)).getValue(),
            dec);
      }
      return returnVal;
    }

    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return mdGUI.getStr("table_column_date");
        case 1:
          return mdGUI.getStr("table_column_price");
        case 2:
          return mdGUI.getStr("shares_sold");
      }
      return "";
    }
  }

  public void valueChanged(ListSelectionEvent e) {
    if (e.getValueIsAdjusting())
      return;
    ListSelectionModel lsm = (ListSelectionModel) e.getSource();
    if (!lsm.isSelectionEmpty()) {
      // Before switching rows, the chooser's edit for the previous sell is written back. Switching
      // first would put that edit on the newly selected sell.
      updateBuyList();
      int row = lsm.getMinSelectionIndex();
      sellTxn = sellSet.getTxn(row);
      lc.setSellTxn((SplitTxn) sellTxn);
      this.repaint();
    }

  }

  public void updateBuyList() {
    String s = lc.getCostBasisTag();
    // Commits the chooser's current lot choice as the current sell's `cost_basis` tag, then
    // reloads the chooser from that sell.
    sellTxn.setTag("cost_basis", s);
    lc.setSellTxn((SplitTxn) sellTxn);
    this.repaint();
  }

  /**
   * Writes every saved tag back onto its transaction. A sell that had no tag at open gets an
   * empty-string tag, not no tag.
   */
  public void replaceData() {
    if (saveDataTable != null) {
      Enumeration e = saveDataTable.keys();
      while (e.hasMoreElements()) {
        String txnID = (String) e.nextElement();
        String shareTag = (String) saveDataTable.get(txnID);
        AbstractTxn atxn = accountTxns.getTxnByID(Long.parseLong(txnID));
        atxn.setTag("cost_basis", shareTag);
      }
    }
  }

  public boolean sharesCheck() {
    // do we have the correct number of shares?  If not, bring up
    // a warning dialog
    for (int k = 0; k < sellSet.getSize(); k++) {
      SplitTxn checkTxn = (SplitTxn) sellSet.getTxn(k);
      lc.setSellTxn(checkTxn);
      // A sell passes when its allocated share count equals its negated value. For example, a
      // value of -100 needs exactly 100 allocated shares.
      long total = TxnUtil.getNumShares(checkTxn);
      if (total != (-1) * checkTxn.getValue()) {
        System.err.println(" " + total + " != " + (-1) * checkTxn.getValue());
        // `sellTxn` is set before the row is selected. That way the selection event's
        // `updateBuyList` writes the chooser's tag onto this same sell, not the previously
        // selected one.
        sellTxn = checkTxn;
        sellTable.setRowSelectionInterval(k, k);
        mdGUI.showInfoMessage(mdGUI.getStr("allocated_too_many_shares"));
        this.toFront();
        this.requestFocus();
        return false;
      }
    }
    return true;
  }
}
