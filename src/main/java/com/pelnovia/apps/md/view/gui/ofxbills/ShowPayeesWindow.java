/*
 * Shows a dialog listing the usable payees an online service holds for one account, with buttons
 * to refresh, add, edit, delete and close. The constructor fetches the payee list, registers the
 * dialog as its listener and builds a single-selection table over PayeeTableModel, which keeps a
 * filtered snapshot of that list. Button clicks reach actionPerformed, which dispatches on the
 * source button; add and edit run a PayeePanel inside an OK/Cancel window and hand accepted payees
 * to the OnlineManager. Each change notification from the list rebuilds the snapshot, and goneAway
 * unregisters the listener.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlinePayeeList;
import com.pelnovia.apps.md.model.OnlinePayeeListener;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

public class ShowPayeesWindow extends SecondaryDialog
  implements ActionListener, OnlinePayeeListener {
  private JPanel mainPanel;
  private OnlineService svc;
  private Account account;
  private MDAccountProxy acctProxy;
  private PelnoviaGUI mdGUI;
  private OnlinePayeeList payees;
  private JButton addButton;
  private JButton refreshButton;
  private JButton removeButton;
  private JButton quitButton;
  private JButton editButton;
  private JTable table;
  private PayeeTableModel tableModel;
  private OnlineManager om;
  private CustomDateFormat dateFormat;
  
  public ShowPayeesWindow(PelnoviaGUI mdGUI, Frame parent, OnlineService svc,
    Account account, OnlineManager om) {
    super(mdGUI, parent, mdGUI.getStr("online_payees_title"), true);
    this.svc=svc; this.account=account;
    this.acctProxy=new MDAccountProxy(account,true); this.mdGUI=mdGUI;
    this.om=om;
    // get the short date format from the preferences
    this.dateFormat = mdGUI.getMain().getPreferences()
      .getShortDateFormatter();
    
    // grab the payee list
    payees = svc.getPayees(acctProxy);
    // From here on, every modification of the list calls onlinePayeesModified. goneAway removes
    // this registration so the list stops calling into a closed dialog.
    payees.addListener(this);
   
    JPanel p=new JPanel(); p.setLayout(new GridBagLayout());
    p.setBorder(new javax.swing.border.EmptyBorder(10,10,10,10));
    
    // create the table
    tableModel = new PayeeTableModel();
    // The snapshot is filled before the JTable is built, so the table's first layout already has
    // the payee rows.
    tableModel.refresh();
    table = new JTable(tableModel);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    addButton = new JButton(mdGUI.getStr("new_payee"));
    removeButton=new JButton(mdGUI.getStr("delete..."));
    refreshButton=new JButton(mdGUI.getStr("refresh"));
    editButton=new JButton(mdGUI.getStr("edit..."));
    quitButton=new JButton(mdGUI.getStr("done"));
    
    p.add(new JScrollPane(table),AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
    p.add(Box.createVerticalStrut(5),AwtUtil.getConstraints(0,1,1,0,1,1,false,false));
    
    JPanel bp = new JPanel(new GridBagLayout());
    int x = 0;
    bp.add(refreshButton,AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
    bp.add(Box.createHorizontalStrut(20),AwtUtil.getConstraints(x++,0,0,0,1,1,false,false));
    bp.add(addButton,AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
    bp.add(Box.createHorizontalStrut(8),AwtUtil.getConstraints(x++,0,0,0,1,1,false,false));
    bp.add(editButton,AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
    bp.add(Box.createHorizontalStrut(8),AwtUtil.getConstraints(x++,0,0,0,1,1,false,false));
    bp.add(removeButton,AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
    bp.add(Box.createHorizontalStrut(20),AwtUtil.getConstraints(x++,0,1,0,1,1,false,false));
    bp.add(quitButton,AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
    
    p.add(bp,AwtUtil.getConstraints(0,2,0,0,1,1,true,true));

    editButton.addActionListener(this);
    addButton.addActionListener(this);
    refreshButton.addActionListener(this);
    removeButton.addActionListener(this);
    quitButton.addActionListener(this);
    
    getContentPane().add(p,BorderLayout.CENTER);

    AwtUtil.setupWindow(this,630,400,parent);
  }
 
  /**
   * The whole snapshot is rebuilt rather than patched, so after any change the row indexes refer
   * to the new filtered order.
   */
  public void onlinePayeesModified(OnlinePayeeList payees) {
    tableModel.refresh();
  }

  private void setupMainPanel() {
    
  }

  private void refresh() {
    // Asks the manager to refresh bills for this service and account, then rebuilds the snapshot
    // from whatever the list holds when that call returns.
    om.refreshBills(svc,account);
    tableModel.refresh();
  }

  private void editPayee() {
    int selectedRow = table.getSelectedRow();
    // With no row selected, getSelectedRow returns -1, so the user hears a beep and nothing opens.
    if (selectedRow < 0) { mdGUI.beep(); return; }
    OnlinePayee payee = tableModel.getPayee(selectedRow);
    if (payee==null) {
      mdGUI.beep();
      return;
    }
    // The panel gets a clone instead of the listed payee, and only an accepted save passes that
    // clone to updatePayee, so Cancel sends nothing to the manager.
    payee = (OnlinePayee)payee.clone();
    PayeePanel payeePanel = new PayeePanel(mdGUI, om, svc, payee);
    OKButtonWindow okWin = new OKButtonWindow(mdGUI, null, 
                            mdGUI.getStr("edit_payee_title"), 
                            null, OKButtonPanel.QUESTION_OK_CANCEL);
    // A rejected entry shows its error and then the dialog again, with what was typed kept.
    while (okWin.showDialog(payeePanel)==OKButtonPanel.ANSWER_OK) {
      if (!payeePanel.saveSettings()) continue;
      om.updatePayee(account,payee);
      break;
    }
    // This runs after OK and after Cancel alike, since either exit leaves the loop.
    tableModel.refresh();
  }

  private void addPayee() {
    // The payee comes from the list's own factory. It reaches the manager, through updatePayee and
    // then submitNewPayee, only once saveSettings accepts the entry; Cancel skips both calls.
    OnlinePayee payee = payees.newPayee();
    PayeePanel payeePanel = new PayeePanel(mdGUI, om, svc, payee );
    OKButtonWindow okWin = new OKButtonWindow(mdGUI, null, 
                            mdGUI.getStr("new_payee_title"), 
                            null, OKButtonPanel.QUESTION_OK_CANCEL);
    while (okWin.showDialog(payeePanel)==OKButtonPanel.ANSWER_OK) {
      if (!payeePanel.saveSettings()) continue;
      om.updatePayee(account,payee);
      om.submitNewPayee(account,payee);
      break;
    }
    
    tableModel.refresh();
  }

  public void goneAway() { 
    payees.removeListener(this); 
  }

  /**
   * Dispatches on which button fired, compared by identity. The table has no sorter, so the
   * selected view row is also the index into the model's snapshot.
   */
  public void actionPerformed(ActionEvent ae) {
    Object src = ae.getSource();
    if (src==quitButton) {
      goAway();
    } else if (src==removeButton) {
      int selectedRow = table.getSelectedRow();
      if (selectedRow >= 0) {
        OnlinePayee payee = tableModel.getPayee(selectedRow);
        // A row past the snapshot's end makes getPayee return null; then nothing is removed and
        // there is no beep.
        if (payee!=null) 
          om.removePayee(account,payee);
      } else { 
        mdGUI.beep();
      }
    } else if (src==editButton) {
      editPayee();
    } else if (src==refreshButton) {
      refresh();
    } else if (src==addButton) {
      addPayee();
    }
  }
  
  private void setupInboxPane(JPanel inboxPane) {
    inboxPane.setLayout(new GridBagLayout());
  }

  private class PayeeTableModel extends AbstractTableModel {
    private OnlinePayee[] payeeArray = new OnlinePayee[0];

    /**
     * Holds the model's lock and the list's lock while copying, so readers never see a half-built
     * array and the list cannot change mid-copy. For example, with three payees where the second
     * is not usable, the array gets the first and third, and row 1 shows the third.
     * fireTableDataChanged runs after the list lock is released.
     */
    public synchronized void refresh() {
      synchronized (payees) {
        Vector payeeVect=new Vector();
        // skip any payees that aren't usable
        int numPayees = payees.getPayeeCount();
        for (int i=0; i<numPayees; i++) {
          OnlinePayee payee = payees.getPayee(i);
          if (payee.isPayeeUsable()) payeeVect.addElement(payee);
        }
        OnlinePayee tmpPayees[] = new OnlinePayee[payeeVect.size()];
        for (int i=0; i<tmpPayees.length; i++) 
          tmpPayees[i] = (OnlinePayee)payeeVect.elementAt(i);
        payeeArray = tmpPayees;
      }
      fireTableDataChanged();
    }

    // the payee shown in the given table row, or null if there is none
    public synchronized OnlinePayee getPayee(int row) {
      // Out-of-range rows, including -1 for no selection, give null.
      if (row < 0 || row >= payeeArray.length) return null;
      return payeeArray[row];
    }

    public int getRowCount() { 
      return payeeArray.length; 
    }

    /**
     * Column 0 is the payee name and column 1 its account numbers as one string.
     */
    public int getColumnCount() { return 2; }

    public synchronized Object getValueAt(int row, int column) {
      OnlinePayee payee = payeeArray[row];
      if (payee==null) {
        return "?";
      }
      switch (column) {
        case 0: return payee.getPayeeName();
        case 1: return payee.getAccountNumbersAsString();
        default: return "";
      }
    }
    
    public String getColumnName(int columnIndex) {
      switch(columnIndex) {
        case 0:
          return mdGUI.getStr("payee");
        case 1:
          return mdGUI.getStr("acct_num_with_payee");
        default:
          return "?";
      }
    }
  }
  
}
