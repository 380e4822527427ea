/*
 * Shows the account's usable online payees in a two-column table (name and account numbers), with
 * buttons to refresh, add, edit, delete and close. The panel listens to the service's payee list,
 * so each reported change rebuilds the table. goneAway must be called to unregister it. Add and
 * edit show a PayeePanel in an OK/Cancel window and hand the result to the OnlineManager. Delete
 * and refresh also go through the manager, and the done button closes the owning
 * BillPaymentWindow.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlinePayeeList;
import com.pelnovia.apps.md.model.OnlinePayeeListener;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;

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

public class ShowPayeesPanel extends JPanel
                             implements ActionListener,
                                        OnlinePayeeListener {

  private BillPaymentWindow bpWin;
  private OnlineService svc;
  private MDAccountProxy account;
  private PelnoviaGUI mdGUI;
  /**
   * Shared list from the service: this panel listens to it, and the table model copies from it
   * under its lock.
   */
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

  public ShowPayeesPanel( PelnoviaGUI mdGUI, OnlineService svc,
                          MDAccountProxy account, OnlineManager om, BillPaymentWindow bpWin ) {

    this.bpWin = bpWin;

    this.svc = svc;
    this.account = account;
    this.mdGUI = mdGUI;
    this.om = om;
    this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();

    payees = svc.getPayees( account );
    // Paired with removeListener in goneAway; until that runs, the list keeps a reference to this
    // panel.
    payees.addListener( this );

    setLayout( new GridBagLayout() );
    setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

    tableModel = new PayeeTableModel();
    // Fills the model before the table is built, so the first paint already has rows.
    tableModel.refresh();
    table = new JTable( tableModel );
    table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    addButton = new JButton( mdGUI.getStr( "new_payee" ) );
    removeButton = new JButton( mdGUI.getStr("delete...") );
    refreshButton = new JButton( mdGUI.getStr("refresh") );
    editButton = new JButton( mdGUI.getStr( "edit..." ) );
    quitButton = new JButton( mdGUI.getStr( "done" ) );

    add( new JScrollPane( table ), AwtUtil.getConstraints( 0, 0, 1f, 1f, 1, 1, true, true ) );
    add( Box.createVerticalStrut( 5 ), AwtUtil.getConstraints( 0, 1, 1f, 0f, 1, 1, false, false ) );

    JPanel bp = new JPanel( new GridBagLayout() );
    // x advances once per component, placing refresh, add, edit, delete and done left to right.
    // Only the strut before done has horizontal weight, so it pushes done to the right edge.
    int x = 0;
    bp.add( refreshButton, AwtUtil.getConstraints( x++, 0, 0f, 0f, 1, 1, true, true ) );
    bp.add( Box.createHorizontalStrut( 20 ), AwtUtil.getConstraints( x++, 0, 0f, 0f, 1, 1, false, false ) );
    bp.add( addButton, AwtUtil.getConstraints( x++, 0, 0f, 0f, 1, 1, true, true ) );
    bp.add( Box.createHorizontalStrut( 8 ), AwtUtil.getConstraints( x++, 0, 0f, 0f, 1, 1, false, false ) );
    bp.add( editButton, AwtUtil.getConstraints( x++, 0, 0f, 0f, 1, 1, true, true ) );
    bp.add( Box.createHorizontalStrut( 8 ), AwtUtil.getConstraints( x++, 0, 0f, 0f, 1, 1, false, false ) );
    bp.add( removeButton, AwtUtil.getConstraints( x++, 0, 0f, 0f, 1, 1, true, true ) );
    bp.add( Box.createHorizontalStrut( 20 ), AwtUtil.getConstraints( x++, 0, 1f, 0f, 1, 1, false, false ) );
    bp.add( quitButton, AwtUtil.getConstraints( x++, 0, 0f, 0f, 1, 1, true, true ) );

    add( bp, AwtUtil.getConstraints( 0, 2, 0f, 0f, 1, 1, true, true ) );

    addButton.addActionListener( this );
    editButton.addActionListener( this );
    refreshButton.addActionListener( this );
    removeButton.addActionListener( this );
    quitButton.addActionListener( this );
  }

  public void onlinePayeesModified( OnlinePayeeList payees ) {
    tableModel.refresh();
  }

  /**
   * Asks the manager to refresh bill data for this service and account, then rebuilds the table
   * from the list.
   */
  private void refresh() {
    om.refreshBills(svc, account.getAccount());
    tableModel.refresh();
  }

  /**
   * Works on a clone of the selected payee, so the stored payee stays unchanged if the user
   * cancels.
   */
  private void editPayee() {
    int selectedRow = table.getSelectedRow();
    if ( selectedRow < 0 ) {
      mdGUI.beep(); 
      return;
    }
    OnlinePayee payee = tableModel.getPayee( table.getSelectedRow() );
    if ( payee == null ) {
      mdGUI.beep(); 
      return;
    }
    payee = (OnlinePayee)payee.clone();
    PayeePanel payeePanel = new PayeePanel( mdGUI, om, svc, payee );
    OKButtonWindow okWin;
    // The window is shown again with the same panel while OK is pressed but saving the fields or
    // the manager's update fails. Short-circuiting runs the update only after saveSettings
    // succeeds, and Cancel ends the loop.
    do {
      okWin = new OKButtonWindow( mdGUI, null, mdGUI.getStr( "edit_payee_title" ), null, OKButtonPanel.QUESTION_OK_CANCEL );
    } while ( OKButtonPanel.ANSWER_OK == okWin.showDialog( payeePanel )  &&
              ( !payeePanel.saveSettings() ||
                !om.updatePayee( account.getAccount(), payee ) ) );
    tableModel.refresh();
  }

  /**
   * Uses the same OK/retry loop as editPayee on a fresh payee from the list, submitting through
   * submitNewPayee.
   */
  private void addPayee() {
    OnlinePayee payee = payees.newPayee();
    PayeePanel payeePanel = new PayeePanel( mdGUI, om, svc, payee );
    OKButtonWindow okWin;
    do {
      okWin = new OKButtonWindow( mdGUI, null, mdGUI.getStr( "new_payee_title" ), null, OKButtonPanel.QUESTION_OK_CANCEL );
    } while ( OKButtonPanel.ANSWER_OK == okWin.showDialog( payeePanel )  &&
              ( !payeePanel.saveSettings() ||
                !om.submitNewPayee( account.getAccount(), payee ) ) );
    tableModel.refresh();
  }

  public void goneAway() {
    payees.removeListener( this );
  }

  public void actionPerformed( ActionEvent ae ) {
    Object src = ae.getSource();
    if ( src == quitButton ) {
      bpWin.goAway();
    } else if ( src == removeButton ) {
      // This branch does not rebuild the table, so it changes only when the payee list reports the
      // removal.
      int selectedRow = table.getSelectedRow();
      if ( selectedRow >= 0 ) {
        OnlinePayee payee = tableModel.getPayee( selectedRow );
        if ( payee != null ) {
          om.removePayee( account.getAccount(), payee );
        }
      } else {
        mdGUI.beep();
      }
    } else if ( src == editButton ) {
      editPayee();
    } else if ( src == refreshButton ) {
      refresh();
    } else if ( src == addButton ) {
      addPayee();
    }
  }

  private void setupInboxPane( JPanel inboxPane ) {
    inboxPane.setLayout( new GridBagLayout() );
  }

  private class PayeeTableModel extends AbstractTableModel {

    /**
     * Starts empty, so the row count is zero before the first refresh.
     */
    private OnlinePayee[] payeeArray = new OnlinePayee[0];

    /**
     * Holds the payee list's lock while copying the usable payees. It swaps in the new array in
     * one assignment and notifies the table after leaving that lock.
     */
    public synchronized void refresh() {
      synchronized ( payees ) {
        Vector payeeVect = new Vector();
        int numPayees =  payees.getPayeeCount();
        for ( int i = 0; i < numPayees; i++ ) {
          OnlinePayee payee = payees.getPayee( i );
          if ( payee.isPayeeUsable() ) {
            payeeVect.addElement( payee );
          }
        }
        OnlinePayee[] tmpPayees = new OnlinePayee[payeeVect.size()];
        for ( int i = 0; i < tmpPayees.length; i++ ) {
          tmpPayees[i] = (OnlinePayee)payeeVect.elementAt( i );
        }
        payeeArray = tmpPayees;
      }
      fireTableDataChanged();
    }

    /**
     * An out-of-range row gives null; editPayee beeps on that, and delete does nothing.
     */
    public synchronized OnlinePayee getPayee( int i ) {
      if ( i < 0 || i >= payeeArray.length ) {
        return null;
      }
      return payeeArray[i];
    }

    public int getRowCount() {
      return payeeArray.length;
    }

    public int getColumnCount() {
      return 2;
    }

    /**
     * Column 0 is the payee name and column 1 its account numbers; any other column gives an empty
     * string.
     */
    public synchronized Object getValueAt( int row, int column ) {
      OnlinePayee payee = payeeArray[row];
      
      if ( payee == null ) {
        return "?";
      }
      
      switch ( column ) {


        case 0 :
          return payee.getPayeeName();
          
        case 1 :
          return payee.getAccountNumbersAsString();

      }

      return "";
    }

    /**
     * Header labels come from the GUI string table, and an unknown column gets a question mark.
     */
    @Override
    public String getColumnName( int columnIndex ) {

      switch ( columnIndex ) {

        case 0 :
          return mdGUI.getStr("payee");

        case 1 :
          return mdGUI.getStr("acct_num_with_payee");

      }

      return "?";
        
    }
  }
}
