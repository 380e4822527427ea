/*
 * Shows a modal dialog that lets the user match each sale of a security to the buy lots it draws
 * from. The constructor splits the account's buy, sell and dividend transactions into sells and
 * buys by the sign of their security split, using duplicated copies so edits don't touch the book
 * until OK. The table lists the sells, and the LotChooser shows the lots for the selected sell.
 * Before the selection moves, updateBuyList stores the chooser's cost-basis tag on the current
 * sell and records it as modified. OK saves the current sell, checks that every sale is fully
 * allocated, syncs the modified transactions and closes the dialog.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class HeavyLotIDPanel
        extends SecondaryDialog
        implements ListSelectionListener, OKButtonListener {

  private Account account;
  private PelnoviaGUI mdGUI;
  private AccountBook book;
  private TransactionSet tSet;

  private AbstractTxn sellTxn;
  private JTable sellTable;
  private LotChooser lc;
  private TxnSet sellSet;
  private TxnSet buySet;
  /**
   * Collects the duplicated sell splits whose cost_basis parameter was written, without repeats,
   * so OK syncs each of them once.
   */
  private TxnSet modifiedTxns = new TxnSet();

  private CustomDateFormat cdf;

  private UserPreferences prefs;

  private CurrencyType curr;
  private char dec;
  private char comSeparator;

  public HeavyLotIDPanel(Account account, PelnoviaGUI mdGUI) {

    super(mdGUI, (Frame) null,
            mdGUI.getStr("heavy_lot_panel") + ": " + account.getAccountName(),
            true);

    this.account = account;
    this.mdGUI = mdGUI;
    prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    curr = account.getCurrencyType();
    cdf = new CustomDateFormat(prefs.getShortDateFormat());
    sellSet = new TxnSet();
    buySet = new TxnSet();

    JPanel mainPanel = new JPanel(new GridBagLayout());
    book = account.getBook();
    tSet = book.getTransactionSet();

    // Transactions are visited in date-then-amount order, which sets the order of rows in the
    // sales table.
    TreeSet<Txn> accountTxns = new TreeSet<>(TxnUtil.DATE_THEN_AMOUNT_COMPARATOR);
    tSet.getTransactions(new TxnAccountSearch(account), accountTxns);
    for (Txn absTxn : accountTxns) {
      // The filter uses the parent transaction's investment type, so a split is kept when its
      // whole transaction is a buy, sell or dividend.
      InvestTxnType type = absTxn.getParentTxn().getInvestTxnType();
      if (type.isBuy() || type.isSell() || type.isDividend()) {
        SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if (split == null) {
          System.err.println("HeavyLOTIDPanel constructor null split found.");
        } else if (split.getValue() < 0) {
          // work on a copy: duplicate the parent txn and take the matching split
          SplitTxn duplicateSplit = split.getParentTxn().duplicate()
                  .getSplit(split.getParentTxn().indexOfSplit(split));
          sellSet.addTxn(duplicateSplit);
        } else if (split.getValue() > 0) {
          SplitTxn duplicateSplit = split.getParentTxn().duplicate()
                  .getSplit(split.getParentTxn().indexOfSplit(split));
          buySet.addTxn(duplicateSplit);
        }
      }
    }

    if (sellSet != null) {
      lc = new LotChooser(account, sellSet.getTxn(0), mdGUI);
    }

    LotTableModel lotModel = new LotTableModel();
    sellTable = new JTable(lotModel);

    sellTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
    sellTable.getSelectionModel().addListSelectionListener(this);

    sellTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    mainPanel.add(new JTextPanel(mdGUI.getStr("match_lots2")),
            GridC.getc(0, 0).wx(1.0f).colspan(2).fillboth().insets(0, 0, 24, 0));
    mainPanel.add(new JLabel(mdGUI.getStr("table_column_sales")),
            GridC.getc(0, 1).center().insets(0, 0, 0, 8));
    // Sales take 3/7 and the lot chooser 4/7 of any extra width.
    mainPanel.add(new JScrollPane(sellTable),
            GridC.getc(0, 2).wxy(0.42857143f, 1.0f).fillboth().insets(0, 0, 0, 8));

    mainPanel.add(new JLabel(mdGUI.getStr("table_column_buys")),
            GridC.getc(1, 1).center().insets(0, 0, 0, 0));
    mainPanel.add(lc, GridC.getc(1, 2).wxy(0.5714286f, 1.0f).fillboth());

    mainPanel.add(new OKButtonPanel(mdGUI, this),
            GridC.getc(0, 3).wx(1.0f).fillx().colspan(2).insets(16, 0, 0, 0));
    mainPanel.setBorder(new EmptyBorder(16, 16, 10, 16));

    getContentPane().add(mainPanel);

    this.sellTxn = this.sellSet.getTxn(0);
    // Selecting the first row triggers valueChanged, which loads that sale into the lot chooser.
    sellTable.setRowSelectionInterval(0, 0);

    setRememberSizeLocationKeys("gui.heavy_lot_size", "gui.heavy_lot_location",
            new Dimension(600, 450));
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
    // Editing is stopped first so a value still being typed in the chooser is included in the
    // cost-basis tag that updateBuyList saves.
    lc.stopEditing();
    updateBuyList();
    // Modified transactions are synced only when every sale passes the share check; otherwise the
    // dialog stays open on the failing row.
    if (sharesCheck() == true) {
      for (AbstractTxn modifiedTxn : modifiedTxns) {
        modifiedTxn.getParentTxn().syncItem();
      }
      goAwayNow();
    }
  }

  private void cancelButtonPressed() {
    goAwayNow();
  }

  public void buttonPressed(int buttonNum) {
    // 0 = OK, 2 = cancel
    if (buttonNum == 0) {
      okButtonPressed();
    } else if (buttonNum == 2) {
      cancelButtonPressed();
    }
  }

  public void valueChanged(ListSelectionEvent e) {
    if ((e != null) && e.getValueIsAdjusting()) {
      return;
    }

    ListSelectionModel lsm = (ListSelectionModel) sellTable.getSelectionModel();

    // updateBuyList runs before sellTxn is replaced, so the previous sale's lot choices are saved
    // before the chooser switches to the new row.
    if (!lsm.isSelectionEmpty()) {
      lc.setEnabled(true);
      updateBuyList();
      int row = lsm.getMinSelectionIndex();
      sellTxn = sellSet.getTxn(row);
      lc.setSellTxn((SplitTxn) sellTxn, sellSet);
      repaint();
    } else {
      lc.setSellTxn(null, sellSet);
    }
  }

  synchronized void txnWasModified(AbstractTxn txn) {
    if (!(modifiedTxns.contains(txn))) {
      modifiedTxns.addTxn(txn);
    }
  }

  /**
   * Writes the chooser's current cost-basis tag onto the current sale, marks that sale as modified
   * and reloads it into the chooser.
   */
  public void updateBuyList() {
    this.sellTxn.setParameter("cost_basis", lc.getCostBasisTag());
    txnWasModified(sellTxn);
    lc.setSellTxn((SplitTxn) sellTxn, sellSet);
    repaint();
  }

  public boolean sharesCheck() {
    // Each sale must have shares allocated equal to its negated split value; for example, a split
    // of -100 needs a total of 100. The chooser is pointed at each sale in turn, and the first
    // mismatch selects its row, shows a message and returns false.
    for (int k = 0; k < sellSet.getSize(); k++) {
      SplitTxn checkTxn = (SplitTxn) sellSet.getTxn(k);
      lc.setSellTxn(checkTxn, sellSet);
      long total = TxnUtil.getNumShares(null, checkTxn);
      if (total != (-1) * checkTxn.getValue()) {
        System.err.println(" " + total + " != " + (-1) * checkTxn.getValue());
        sellTxn = checkTxn;
        sellTable.setRowSelectionInterval(k, k);
        mdGUI.showInfoMessage(mdGUI.getStr("allocated_too_many_shares"));
        toFront();
        requestFocus();
        return false;
      }
    }
    return true;
  }

  // LOT TABLE MODEL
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
        SplitTxn split = (SplitTxn) sellSet.getTxn(row);

        double rate = split.getRate();
        rate = CurrencyUtil.getUserRate(split.getParentTxn().getAccount().getCurrencyType(),
                split.getAccount().getCurrencyType(), rate);
        // The user rate between the split's currency and the account's currency is inverted for
        // display, for example 0.04 becomes 25; a zero rate is left as zero to avoid dividing by
        // zero.
        if (rate != 0.0) {
          rate = 1.0 / rate;
        }
        returnVal = StringUtils.formatShortRate(rate, dec);
      } else if (column == 2) {
        // Sale splits are negative, so the value is negated to show the shares sold as a positive
        // amount.
        returnVal = curr.format((-1) * sellSet.getTxn(row).getValue(), dec);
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
        default:
          return "";
      }
    }
  }

}
