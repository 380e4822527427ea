/*
 * Builds the outgoing-payments panel of a BillPaymentWindow: a four-column table of the account's
 * online payments, with buttons to refresh, add, edit or cancel a payment and to close. The
 * constructor fetches the payment list, registers as its listener and gives the table an explicit
 * column model with a fixed-width date column. On each refresh, OutboxTableModel first prunes old
 * payments and then copies the live list into an array; change notifications from the list trigger
 * the same refresh. Adding and editing go through a Wizard opened on the window's parent frame,
 * cancellations go to the OnlineManager, and goneAway unregisters the listener.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.apps.md.model.OnlinePaymentList;
import com.pelnovia.apps.md.model.OnlinePaymentListener;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.CustomDateFormat;

import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class ShowPaymentsPanel extends JPanel implements ActionListener, OnlinePaymentListener {
  private BillPaymentWindow bpWin;
  private OnlineService svc;
  private MDAccountProxy account;
  private CurrencyType currency;
  private PelnoviaGUI mdGUI;
  private OnlinePaymentList payments;
  private JButton addButton;
  private JButton refreshButton;
  private JButton removeButton;
  private JButton quitButton;
  private JButton editButton;
  private JTable table;
  private OutboxTableModel tableModel;
  private OnlineManager om;
  private CustomDateFormat dateFormat;
  
  public ShowPaymentsPanel(PelnoviaGUI mdGUI, OnlineService svc,
    MDAccountProxy account, OnlineManager om, BillPaymentWindow bpWin) {

    this.bpWin = bpWin;
    this.svc=svc; 
    this.account=account;
    this.mdGUI=mdGUI;
    this.om=om;
    
    // get the date format we will use to display online payment dates
    this.dateFormat = mdGUI.getMain().getPreferences()
      .getShortDateFormatter();
    
    // get the currency
    currency = account.getAccount().getCurrencyType();
    
    // grab the outgoing payment list
    payments = svc.getPayments(account);
    // Each later change to the list calls onlinePaymentsModified; goneAway drops this
    // registration.
    payments.addListener(this);
    
    setLayout(new GridBagLayout());
    setBorder(new javax.swing.border.EmptyBorder(10,10,10,10));
    
    // create the table
    tableModel = new OutboxTableModel();
    table = new JTable(tableModel);
    // This is called after the table exists, so the fireTableDataChanged inside refresh reaches
    // the table as a listener.
    tableModel.refresh();
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    addButton = new JButton(mdGUI.getStr("add_payment"));
    removeButton=new JButton(mdGUI.getStr("cancel_payment"));
    refreshButton=new JButton(mdGUI.getStr("refresh"));
    editButton=new JButton(mdGUI.getStr("edit_payment"));
    quitButton=new JButton(mdGUI.getStr("done"));

    add(new JScrollPane(table),AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
    add(Box.createVerticalStrut(5),AwtUtil.getConstraints(0,1,1,0,1,1,false,false));
    
    JPanel bp = new JPanel(new GridBagLayout());
    int x = 0;
    // Right insets of 20 and 8 pixels space the buttons, with the wider gaps setting Refresh and
    // Done apart from the three payment actions.
    bp.add(refreshButton,GridC.getc().xy(x++,0).insets(0,0,0,20));
    bp.add(addButton,GridC.getc().xy(x++,0).insets(0,0,0,8));
    bp.add(editButton,GridC.getc().xy(x++,0).insets(0,0,0,8));
    bp.add(removeButton,GridC.getc().xy(x++,0).insets(0,0,0,20));
    bp.add(quitButton,GridC.getc().xy(x++,0));
    
    add(bp,GridC.getc().xy(0,2).fillx().wx(1));
    
    /* set up the table columns, with a fixed width for the Date column */
    DefaultTableCellRenderer amtRenderer = new DefaultTableCellRenderer();
    amtRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
    DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
    // This column model replaces the table's default columns. Each TableColumn names the model
    // column it shows and a relative preferred width (20, 10, 10, 15), and the header value set on
    // each column is what the table header draws.
    DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
    int colIdx = 0;
    TableColumn col;
    // Payee column
    columnModel.addColumn(col=new TableColumn(0,20,defaultRenderer,null));
    col.setHeaderValue(mdGUI.getStr("payee"));
    // Date column
    columnModel.addColumn(col=new TableColumn(1,10,defaultRenderer,null));
    col.setHeaderValue(mdGUI.getStr("table_column_date"));
    FontMetrics fm = getFontMetrics(getFont());
    // The width is the rendered width of a ten-character sample date plus 8 pixels, and setting
    // the minimum and maximum to it pins the column; a 62-pixel sample, for example, gives a
    // 70-pixel column.
    int colWidth = fm.stringWidth("8888/88/88") + 8;
    col.setMaxWidth(colWidth);
    col.setMinWidth(colWidth);
    // Amount column
    columnModel.addColumn(col=new TableColumn(2,10,amtRenderer,null));
    col.setHeaderValue(mdGUI.getStr("amount"));
    // Status column
    columnModel.addColumn(col=new TableColumn(3,15,defaultRenderer,null));
    col.setHeaderValue(mdGUI.getStr("status"));
    
    table.setColumnModel(columnModel);
      
    addButton.addActionListener(this);
    editButton.addActionListener(this);
    refreshButton.addActionListener(this);
    removeButton.addActionListener(this);
    quitButton.addActionListener(this);
  }
 
  /**
   * Rebuilds the snapshot, then repaints if the table already exists.
   */
  public void onlinePaymentsModified(OnlinePaymentList payments) {
    tableModel.refresh();
    if (table!=null) {
      table.repaint();
    }
  }

  private void refresh() {
    om.refreshBills(svc,account.getAccount());
    tableModel.refresh();
  }

  private void editPayment() {
    int selectedRow = table.getSelectedRow();
    if (selectedRow < 0) { mdGUI.beep(); return; }
    // Reads the live list at the selected row. refresh copies every payment in list order, so this
    // matches the shown row as long as the list has not changed since the last refresh.
    OnlinePayment payment = payments.getPayment(table.getSelectedRow());
    if (payment==null) {
      mdGUI.beep();
      return;
    }
    // The wizard pane works on a clone of the selected payment, and the table is refreshed once
    // setVisible returns.
    payment = (OnlinePayment)payment.clone();
    SelectPayeePane paymentPane = new SelectPayeePane(mdGUI, account, om, svc, (Frame)bpWin.getParent(), payment);
    Wizard theWizard = new Wizard( (Frame)bpWin.getParent(), mdGUI, mdGUI.getStr("online_bills_title"), paymentPane, true );
    theWizard.setNextButtonEnabled(true);
    theWizard.setVisible( true );

    tableModel.refresh();
  }

  public void goneAway() { 
    payments.removeListener(this); 
  }

  public void actionPerformed(ActionEvent ae) {
    Object src = ae.getSource();
    if (src==quitButton) {
      // Done closes the whole BillPaymentWindow, not just this panel.
      bpWin.goAway();
    } else if (src==removeButton) {
      int selectedRow = table.getSelectedRow();
      if (selectedRow >= 0) {
        OnlinePayment payment = payments.getPayment(selectedRow);
        if (payment!=null) {
          om.removePayment(account.getAccount(),payment);
        }
      } else { 
        mdGUI.beep();
      }
    } else if (src==editButton) {
      editPayment();
    } else if (src==refreshButton) {
      refresh();
    } else if (src==addButton) {
      // show the wizard
      Wizard theWizard = new Wizard( (Frame)bpWin.getParent(), mdGUI, mdGUI.getStr("online_bills_title"), new SelectPayeePane( mdGUI, account, om, svc, (Frame)bpWin.getParent() ), true );
      theWizard.setNextButtonEnabled(true);
      theWizard.setVisible( true );
    }
  }
  
  private void setupInboxPane(JPanel inboxPane) {
    inboxPane.setLayout(new GridBagLayout());
  }

  /**
   * Backs the table with an array copied from the live payment list, so painting reads stable rows
   * while the list changes between refreshes.
   */
  private class OutboxTableModel extends AbstractTableModel {
    private OnlinePayment[] paymentArray = new OnlinePayment[0];
    // we don't want to enter the clearOldPayments routine if we've already
    // started once
    private boolean clearingOldPayments = false;

    public synchronized void refresh() {
      // grab the payment list
      synchronized (payments) {
        // prune the list of old payments, but ensure that the method isn't
        // reentrant
        if (!clearingOldPayments) {
          // clearOldPayments may notify listeners, which calls back into refresh on the same
          // thread. Java monitors are reentrant, so the locks don't block that call, but this flag
          // makes the inner refresh skip pruning and only copy. The finally block clears the flag
          // even if pruning throws.
          clearingOldPayments = true;
          try {
            payments.clearOldPayments();
          }
          finally {
            clearingOldPayments = false;
          }
        }    
      
        // copy the payments into a new array
        int numPmts = payments.getPaymentCount();
        OnlinePayment[] tmpPmts = new OnlinePayment[numPmts];
        int idx=0;
        for (int i=0; i<numPmts; i++) {
          tmpPmts[i] = payments.getPayment(i);
        }
        // The array is assigned only once it is fully filled, so a reader holding the model lock
        // sees either the old array or the new one.
        paymentArray = tmpPmts;
      }
      fireTableDataChanged();
    }

    public int getRowCount() {
      return paymentArray.length;
    }
    public int getColumnCount() {
      return 4;
    }

    public synchronized Object getValueAt(int row, int column) {
      OnlinePayment pmt = paymentArray[row];
      if (pmt==null) {
        return "?";
      }    
      switch(column) {
        case 0: // payee 
          // The payee is looked up on every paint. If none matches, the cell shows "?-" followed
          // by the payment's payee list ID.
          OnlinePayee payee = svc.getPayeeForPayment(account, pmt);
          if ( payee != null )
            return payee.getPayeeName();
          else 
            return "?-"+pmt.getPayeeListID();

        case 1: // date due
          // getDateDue is taken as milliseconds for java.util.Date and shown in the user's short
          // date format.
          return dateFormat.format(new Date(pmt.getDateDue()));

        case 2: // amount
          char dec = '.';
          
          // try to figure out the decimal separator to use
          {
            String amtStr = pmt.getAmount();
            // Whichever of '.' and ',' comes last is taken as the decimal separator: '.' if there
            // is no comma, ',' if there is no dot. For example, "1,234.56" has the dot at 5 and
            // the comma at 1, so '.'; "1.234,56" has the dot at 1 and the comma at 5, so ',';
            // "12,50" has no dot, so ','.
            int decIdx = amtStr.lastIndexOf( '.' );
            int comIdx = amtStr.lastIndexOf( ',' );
            if (comIdx < 0) dec = '.';
            else if (decIdx < 0) dec = ',';
            else if (decIdx < comIdx) dec = ',';
          }
          // The same separator is used both to parse the amount string and to format the result.
          return currency.formatFancy(
                      currency.parse( pmt.getAmount(), dec), dec );

        case 3: // status
          // Known status codes map to localized text. Any other code falls out of the switch and
          // shows as an empty cell, as do columns past 3.
          String pmtStatus = pmt.getPaymentStatus();
          if ( pmtStatus.equals( "CANCELEDON" ) ) {
            return mdGUI.getStr("canceled");
          } else if ( pmtStatus.equals( "PROCESSEDON" ) ) {
            return mdGUI.getStr("processed");
          } else if ( pmtStatus.equals( "WILLPROCESSON" ) ) {
            return mdGUI.getStr("will_process");
          } else if ( pmtStatus.equals( "FAILEDON" ) ) {
            return mdGUI.getStr("failed");
          } else if ( pmtStatus.equals( "NOFUNDSON" ) ) {
            return mdGUI.getStr("no_funds");
          }
      }
      return "";
    }
    
    public String getColumnName(int columnIndex) {

      switch(columnIndex) {
        case 0: // payee 
          return mdGUI.getStr("payee");
        case 1: // date due
          return mdGUI.getStr("table_column_date");
        case 2: // amount
          return mdGUI.getStr("amount");
        case 3:
          return mdGUI.getStr("status");
        default:
          return "?";
      }
    }
    
  }
}
