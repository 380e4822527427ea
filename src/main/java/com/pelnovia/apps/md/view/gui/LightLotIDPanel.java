/*
 * A dialog for one security sale that shows its date, price and share count in a one-row table
 * above a LotChooser, where the user assigns the sold shares to lots. The lots can be filled in by
 * hand or by the FIFO and least-gain buttons, which delegate to the chooser. OK is accepted only
 * when the chooser's total equals the shares sold; Cancel, or any close without an accepted OK,
 * leaves the result marked as cancelled. After the dialog closes, the caller reads wasCancelled
 * and then getTag, which returns the chooser's cost-basis tag.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

//Panel that allows user to pair up the lots sold in a transaction
public class LightLotIDPanel extends SecondaryDialog implements ActionListener {

  private JButton fifoButton;
  private JButton leastGainButton;
  private JButton cancelButton;
  private JButton okButton;
  private SecurityAccount account;
  private PelnoviaGUI mdGUI;
  private JTable table;
  private LotChooser lc;
  private CustomDateFormat cdf;
  private UserPreferences prefs;
  private CurrencyType curr;
  private char dec;
  private char com  ;
  private long shares;
  private long txnID;
  private int date;
  private double price;
  private Hashtable tagTable ;

  /**
   * Starts true, and only an OK that passes sharesCheck sets it false, so every other way of
   * leaving the dialog reports a cancel.
   */
  private boolean cancelled = true;
  
  public LightLotIDPanel(
      int date
    , double price
    , long shares
    , long txnID
    , Hashtable tagTable 	
    , SecurityAccount account
    , PelnoviaGUI mdGUI) {
    super(mdGUI,(Frame)null,mdGUI.getStr("LLIDP"),true);
    this.date                     = date;
    this.price                    = price;
    this.shares                   = shares;
    this.txnID                    = txnID;
    this.tagTable                 = tagTable;
    this.account                  = account;

    this.mdGUI   = mdGUI;
    this.prefs   = mdGUI.getMain().getPreferences();
    // Decimal character used by the table model when it formats the price and the share count.
    this.dec     = prefs.getDecimalChar();
    curr         = account.getCurrencyType();
    this.cdf     = prefs.getShortDateFormatter();
    fifoButton      = new JButton(mdGUI.getStr("fifo"));
    leastGainButton = new JButton(mdGUI.getStr("least_gain"));
    okButton        = new JButton(mdGUI.getStr("ok"));
    cancelButton    = new JButton(mdGUI.getStr("cancel"));
    JPanel mainPanel = new JPanel(new GridBagLayout());

    int y = 0;
    // The header is added as its own grid row above the table because a JTable outside a
    // JScrollPane does not display its header.
    table = new JTable(new LotTableModel());
    mainPanel.add(new JLabel(mdGUI.getStr("match_lots")),              AwtUtil.getConstraints(0,y++,1,0,7,1,true,true));
    mainPanel.add(Box.createVerticalStrut(8),                          AwtUtil.getConstraints(0,y++,0,0,1,1,false,false));
    mainPanel.add(table.getTableHeader(),                              AwtUtil.getConstraints(0,y++,1,0,7,1,true,true));
    mainPanel.add(table,                                               AwtUtil.getConstraints(0,y++,1,0,7,1,true,true));
    // The chooser gets the same sale data as the summary row and keeps the lot allocation that OK,
    // FIFO and least-gain work on.
    lc          = new LotChooser(account,txnID,tagTable,date,shares,mdGUI);
    mainPanel.add(Box.createVerticalStrut(8),                          AwtUtil.getConstraints(0,y++,0,0,1,1,false,false));
    mainPanel.add(lc,                                                  AwtUtil.getConstraints(0,y++,1,0,7,1,true,true));
    mainPanel.add(Box.createVerticalStrut(8),                          AwtUtil.getConstraints(0,y++,0,0,1,1,false,false));
    // All four buttons and their struts share grid row y, which is advanced only by the last add.
    mainPanel.add(fifoButton,                                          AwtUtil.getConstraints(0,y,1,0,1,1,false,true));
    mainPanel.add(Box.createHorizontalStrut(4),                        AwtUtil.getConstraints(1,y,0,0,1,1,false,false));
    mainPanel.add(leastGainButton,                                     AwtUtil.getConstraints(2,y,1,0,1,1,false,true));
    mainPanel.add(Box.createHorizontalStrut(12),                       AwtUtil.getConstraints(3,y,0,0,1,1,false,false));
    mainPanel.add(okButton,                                            AwtUtil.getConstraints(4,y,1,0,1,1,false,true));
    mainPanel.add(Box.createHorizontalStrut(4),                        AwtUtil.getConstraints(5,y,1,0,1,1,false,false));
    mainPanel.add(cancelButton,                                        AwtUtil.getConstraints(6,y++,1,0,1,1,false,true));

    mainPanel.setBorder(new EmptyBorder(10,10,10,10));
    getContentPane().add(mainPanel);
    pack();
    AwtUtil.centerWindow(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    this.fifoButton.addActionListener(this);
    this.leastGainButton.addActionListener(this);

  }
  public void actionPerformed(ActionEvent evt) {
    Object obj = evt.getSource();
    if (obj == okButton) {
      // Ends any edit still open in the chooser before its total is read by sharesCheck.
      lc.stopEditing();
      // On a mismatch the dialog stays open and cancelled keeps its value.
      if (sharesCheck()) {
        cancelled = false;
        goAwayNow();
      }
    }
    else if (obj == cancelButton) {
      cancelled = true;
      goAwayNow();
    }
    else if (obj == fifoButton) {
      lc.calculateFifo();
    }
    else if (obj == leastGainButton) {
      lc.calculateLeastGain();
    }
  }

  // verifies that the shares allocated to lots match the shares sold
  // in the original transaction
  public boolean sharesCheck() {
    // The match must be exact, so too few shares fail just as too many do: with 100 shares sold
    // and 60 allocated, 60 != 100 shows the message and returns false.
    long  total = lc.getTotal();
    
    if (total != this.shares) {   
      mdGUI.showInfoMessage(mdGUI.getStr("allocated_too_many_shares"));
      // Brings the dialog back in front and gives it focus after the message, so the user can
      // correct the allocation.
      toFront();
      requestFocus();
      return false;
    }
    else 
      return true;
  }

  
  // return the tag describing how the lots were done
  public String getTag() {
    // The tag comes from the chooser's current allocation, so it is meaningful after an accepted
    // OK.
    return lc.getCostBasisTag();
  }

  public boolean wasCancelled() {
    return cancelled;
  }

  /**
   * Read-only summary of the sale in a fixed single row; AbstractTableModel's default
   * isCellEditable returns false, so no cell can be edited.
   */
  private class LotTableModel extends AbstractTableModel {
    public int getRowCount() {
      return 1;
    }
    public int getColumnCount() {
      return 3;
    }
    
    public Object getValueAt(int row, int column) {
      Object returnVal = "";
      if (column == 0) {
        // The date is formatted with the user's short date format, the price with formatShortRate
        // and the shares with the account's currency type; any other column index returns "".
        returnVal = cdf.format(date);
        }
      else if (column == 1) {  
          returnVal = StringUtils.formatShortRate(price,dec);
        }
      else if (column == 2) {
          returnVal = curr.format(shares,dec);
        }
      return returnVal;
    }

    public String getColumnName(int columnIndex) {
      String returnVal = "";
      if (columnIndex == 0) {
        returnVal = mdGUI.getStr("table_column_date");
        }
      else if (columnIndex == 1) {  
          returnVal = mdGUI.getStr("table_column_price");
        }
      else if (columnIndex == 2) {
          returnVal = mdGUI.getStr("shares_sold");
        }
      return returnVal;
    }
  }


}
