/*
 * Shows a dialog in which the user matches each sale of a security in one account against its buy
 * lots. The constructor walks the account's buy/sell transactions, takes the security split of
 * each from a duplicate of its parent, and files it into a sell set or a buy set by sign. Sells
 * are listed in a single-selection table, and the selected sell is handed to a LotChooser.
 * Changing the selection or pressing OK stores the chooser's cost-basis tag on the current sell
 * and records it as modified. OK closes the dialog only when every sell's allocated shares equal
 * its sold shares, and it syncs the modified transactions first.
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
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class HeavyLotIDPanel
    extends SecondaryDialog implements ListSelectionListener,
                                 OKButtonListener
{
    private Account account;
    private PelnoviaGUI mdGUI;
    private AccountBook book;
    private TransactionSet tSet;
    /**
     * The sell split the chooser is working on; row selection replaces it, and so does sharesCheck
     * when it finds a mismatch.
     */
    private AbstractTxn sellTxn;

    private JTable sellTable;
    private LotChooser lc;
    /**
     * Sell splits in sorted account order; the table's row index is the index into this set.
     */
    private TxnSet sellSet;
    private TxnSet buySet;
    /**
     * Sells whose cost-basis tag was written; they are synced only when OK passes the shares
     * check, and txnWasModified keeps entries unique.
     */
    private TxnSet modifiedTxns = new TxnSet();

    private CustomDateFormat cdf;

    private UserPreferences prefs;
    private CurrencyType curr;

    /**
     * Decimal character from the user preferences, used when formatting rates and share amounts.
     */
    private char dec;
    private char comChar;



    /** Creates a new instance of HeavyLotIDPanel */
    public HeavyLotIDPanel(Account account, PelnoviaGUI mdGUI)
    {
        // The dialog title is looked up by string key.
        super( mdGUI, (Frame)null, (String)mdGUI.getStr("heavy_lot_panel"), true );

        this.account = account;
        this.mdGUI = mdGUI;

        prefs = mdGUI.getMain().getPreferences();
        dec = prefs.getDecimalChar();

        curr = account.getCurrencyType();

        cdf = new CustomDateFormat(prefs.getShortDateFormat());
        sellSet = new TxnSet();
        buySet = new TxnSet();

        //Instantiating and initializing components
        JPanel mainPanel = new JPanel(new GridBagLayout());

        book = account.getBook();
        tSet = book.getTransactionSet();

        TxnSet accountTxns = tSet.getTransactionsForAccount(account);
        // The sell and buy sets keep this sorted order, because splits are added while the loop
        // walks it.
        AccountUtil.sortTransactions(accountTxns, 0);

        String type;
        AbstractTxn absTxn;
        SplitTxn split;
        for (int i = 0; i < accountTxns.getSize(); i++)
        {
            absTxn = accountTxns.getTxn(i);

            type = absTxn.getParentTxn().getTransferType();
            // Only buy/sell and buy/sell-transfer parents are used; splits with any other transfer
            // type are skipped.
            if (type.equals("xfrtp_buysell") || type.equals("xfrtp_buysellxfr"))
            {

                split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
                if (split == null)
                {
                    System.err.println("HeavyLOTIDPanel constructor null split found.");
                }
                else if (split.getValue() < 0)
                {
                    // work on a copy of the transaction; sells and buys are kept apart
                    SplitTxn duplicateSplit = (SplitTxn)split.getParentTxn().duplicate().getSplit(split.getParentTxn().indexOfSplit(split));
                    sellSet.addTxn(duplicateSplit);
                }
                else
                {
                    // The split's index in the original parent picks the matching split in the
                    // duplicate parent.
                    SplitTxn duplicateSplit = (SplitTxn)split.getParentTxn().duplicate().getSplit(split.getParentTxn().indexOfSplit(split));
                    buySet.addTxn(duplicateSplit);
                }
            }
        }

        if (sellSet != null)
        {
            // The chooser starts on the first sell.
            lc = new LotChooser(account, sellSet.getTxn(0), mdGUI);
        }

        LotTableModel lotTableModel = new LotTableModel();
        sellTable = new JTable(lotTableModel);
        sellTable.getTableHeader().setDefaultRenderer( new MDHeaderRenderer(mdGUI) );
        // Selection changes reach valueChanged, which swaps the sell shown in the chooser.
        sellTable.getSelectionModel().addListSelectionListener( this );
        sellTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        //adding components
        int y = 0;
        // The text spans all six grid columns, the table takes columns 0-1, the chooser columns
        // 3-5, and the OK panel sits on its own full-width row.
        mainPanel.add(new
                      JTextPanel(mdGUI.getStr("match_lots2")),
                      GridC.getc(0, y++).wx(1).colspan(6).fillboth().insets(0,0,0,24));
        mainPanel.add(new JScrollPane(sellTable),
                      GridC.getc(0, y).wxy(1, 1).colspan(2).fillboth().insets(0,0,0,8));
        mainPanel.add(lc,
                      GridC.getc(3, y++).wxy(1, 1).colspan(3).fillboth().insets(0,0,0,0));
        mainPanel.add(new OKButtonPanel(mdGUI, this),
                      AwtUtil.getConstraints(0, y++, 1, 0, 6, 1, true, false));
        mainPanel.setBorder( new EmptyBorder(16, 16, 10, 16) );
        getContentPane().add(mainPanel);
        // Giving sellTxn a starting value lets updateBuyList write to a sell before the user picks
        // any row.
        sellTxn = sellSet.getTxn(0);

        AwtUtil.setupWindow( this, 800, 300, 4 );
    }

    public PelnoviaGUI getMdGUI()
    {
        return mdGUI;
    }

    public char getChar()
    {
        return dec;
    }

    public CurrencyType getCurrType()
    {
        return curr;
    }

    public CustomDateFormat getDateFormat()
    {
        return cdf;
    }

    /**
     * okButtonPressed, valueChanged and sharesCheck together run the save-and-validate flow
     * described below.
     */
    private void okButtonPressed()
    {
        // Editing in the chooser is stopped before updateBuyList reads its cost-basis tag.
        lc.stopEditing();
        updateBuyList();

        if (sharesCheck())
        {
            // This point is reached only when the check succeeds; otherwise the dialog stays open
            // with the mismatched sell selected.
            Iterator modTxnIt = modifiedTxns.iterator();
            while(modTxnIt.hasNext())
            {
                 ((AbstractTxn)modTxnIt.next()).getParentTxn().syncItem();
            }

            goAwayNow();
        }
    }

    private void cancelButtonPressed()
    {
        goAwayNow();
    }

    public void buttonPressed(int buttonNum)
    {
       // Button 0 is OK and button 2 is cancel; any other number is ignored.
       switch (buttonNum)
        {
            case 0:
            {
                okButtonPressed();
                break;
            }
            case 2:
            {
                cancelButtonPressed();
                break;
            }
        }
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // Intermediate events during a drag are ignored, so the chooser switches once per final
        // selection.
        if (e.getValueIsAdjusting()) return;
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        if (!lsm.isSelectionEmpty())
        {
            // The tag for the previously shown sell is saved before sellTxn is replaced; reversing
            // these steps would lose the old sell's allocation.
            updateBuyList();
            int row = lsm.getMinSelectionIndex();
            sellTxn = sellSet.getTxn(row);

            lc.setSellTxn((SplitTxn)sellTxn);
            repaint();
        }
    }

    /**
     * Synchronized, and the contains test means a sell that is edited many times is still synced
     * once.
     */
    synchronized void  txnWasModified( AbstractTxn txn)
    {
        if (!modifiedTxns.contains(txn))
        {
            modifiedTxns.addTxn(txn);
        }
    }

    public void updateBuyList()
    {
        // The chooser's current cost-basis tag is written under the "cost_basis" parameter of the
        // current sell.
        sellTxn.setParameter("cost_basis", lc.getCostBasisTag());

        txnWasModified((AbstractTxn)sellTxn);
        // Passing the sell back to the chooser makes it reflect the tag just stored.
        lc.setSellTxn((SplitTxn)sellTxn);
        repaint();
    }

    /**
     * Checks that the shares allocated from the buy lots match the shares sold
     * in every sell transaction.
     */
    public boolean sharesCheck()
    {
        SplitTxn checkTxn;
        long total;

        for (int k=0; k < sellSet.getSize(); k++)
        {
            checkTxn = (SplitTxn)sellSet.getTxn(k);
            // The chooser is pointed at each sell in turn as the loop checks it.
            lc.setSellTxn((SplitTxn)checkTxn);

            total = TxnUtil.getNumShares(buySet,checkTxn);
            // Sell values are negative, so a sell of -100 passes only when the buy lots allocate
            // exactly 100 shares to it.
            if (total != -1*checkTxn.getValue())
            {
                System.err.println(" "+total+" != "+-1*checkTxn.getValue());
                mdGUI.showInfoMessage(mdGUI.getStr("allocated_too_many_shares"));
                sellTxn = checkTxn;
                // Selecting the offending row also fires valueChanged, which leaves that sell
                // shown in the chooser.
                sellTable.getSelectionModel().setSelectionInterval(k, k);
                toFront();
                requestFocus();
                return false;
            }
        }

        return true;
    }

    private class LotTableModel extends AbstractTableModel
    {

        /**
         * @return number of sell transactions.
         */
        public int getRowCount()
        {
            // The table has one row per sell split.
            return sellSet.getSize();
        }

        /**
         * @return The number of columns in this model: 3
         */
        public int getColumnCount()
        {
            return 3;
        }

        /**
         * @return The value wanted by this row, column.
         */
        public Object getValueAt(int row, int column)
        {
           Object returnVal = "";
           SplitTxn split;
           double rate;

           if (column == 0)
           {
               returnVal = cdf.format(sellSet.getTxn(row).getDateInt());
           }
           else if (column == 1)
           {
               split = (SplitTxn)sellSet.getTxn(row);
               rate = split.getRate();
               // The split's rate is converted with the currencies of the parent's account and the
               // split's account, then inverted into a price: 0.04 becomes 25, while 0 stays 0, so
               // no division by zero occurs.
               rate = CurrencyUtil.getUserRate(split.getParentTxn().getAccount().getCurrencyType(),
                                               split.getAccount().getCurrencyType(),
                                               rate);
               if (rate != 0) rate = 1/rate;
               returnVal = StringUtils.formatShortRate(rate, dec);
           }
           else if (column == 2)
           {
               // Sell values are negated for display, so -100 is shown as 100 shares sold.
               returnVal  = curr.format(-1L*sellSet.getTxn(row).getValue(), dec);
           }

            return returnVal;
        } // getValueAt()

        /**
         * Returns the name of the column at <code>columnIndex</code>.  This is used
         * to initialize the table's column header name.  Note: this name does
         * not need to be unique; two columns in a table can have the same name.
         *
         * @param	columnIndex	the index of the column
         * @return  the name of the column
         */
         public String getColumnName(int columnIndex)
         {
            switch (columnIndex)
            {
                case 0:
                    return mdGUI.getStr("table_column_date");
                case 1:
                    return mdGUI.getStr("table_column_price");
                case 2:
                    return mdGUI.getStr("shares_sold");
                default:
                    // Any column index beyond 2 gets an empty header.
                    return "";
            }
        } // getColumnName()

    } // TableModel
}
