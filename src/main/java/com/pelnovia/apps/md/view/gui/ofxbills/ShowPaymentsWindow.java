/*
 * Shows one account's outgoing online payments in a modal dialog, as a four-column table of payee,
 * due date, amount and status, with buttons to refresh, add, edit, cancel and close. The
 * constructor registers the dialog as a listener on the account's payment list, and goneAway
 * removes it, so list changes call back into onlinePaymentsModified. The inner table model keeps
 * an array snapshot of the list, rebuilt by its refresh method, and every cell is read from that
 * snapshot. Adding and editing each open a modal Wizard on a SelectPayeePane, while cancelling a
 * payment and refreshing from the service both go through the OnlineManager.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.apps.md.model.OnlinePaymentList;
import com.pelnovia.apps.md.model.OnlinePaymentListener;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;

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

public class ShowPaymentsWindow extends SecondaryDialog implements ActionListener, OnlinePaymentListener {

  private JPanel mainPanel;

  private OnlineService svc;

  private MDAccountProxy account;

  private PelnoviaGUI mdGUI;

  private OnlinePaymentList payments;

  private JButton addButton, refreshButton, removeButton, quitButton, editButton;

  private JTable table;

  private OutboxTableModel tableModel;

  private OnlineManager om;

  private CustomDateFormat dateFormat;

  /**
   * Creates a window listing the outgoing online payments for the specified account
   */
  public ShowPaymentsWindow(
    PelnoviaGUI mdGUI, Frame parent, OnlineService svc, MDAccountProxy account, OnlineManager om)
  {
    super(mdGUI, parent, mdGUI.getStr("outgoing_olp"), true);
    this.svc = svc;
    this.account = account;
    this.mdGUI = mdGUI;
    this.om = om;
    // The short date format from the user's preferences, used to render the due-date column.
    dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    payments = svc.getPayments(account);
    // This registration is paired with the removeListener call in goneAway.
    payments.addListener(this);
    // Builds the table model that onlinePaymentsModified and refresh depend on.
    setupMainPanel();
    getContentPane().add(mainPanel);
    AwtUtil.setupWindow(this, 630, 400, parent);
  }

  /**
   * Rebuilds the table snapshot whenever the payment list reports a change.
   */
  public void onlinePaymentsModified(OnlinePaymentList paymentList) {
    tableModel.refresh();
  }
  
  private void setupMainPanel() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());
    // set up all the borders
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    tableModel = new OutboxTableModel();
    // Fills the snapshot before the JTable is created, so the table has rows when it first
    // appears.
    tableModel.refresh();
    table = new JTable(tableModel);
    // Edit and cancel each act on one selected row index.
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    addButton = new JButton(mdGUI.getStr("add_payment"));
    removeButton = new JButton(mdGUI.getStr("cancel_payment"));
    refreshButton = new JButton(mdGUI.getStr("refresh"));
    editButton = new JButton(mdGUI.getStr("edit_payment"));
    quitButton = new JButton(mdGUI.getStr("done"));

    mainPanel.add(
      new JScrollPane(table),
      AwtUtil.getConstraints(0, 0, 1.0f, 1.0f, 1, 1, true, true));

    mainPanel.add(
      Box.createVerticalStrut(5),
      AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, false, false));

    // Button bar columns come from x++: refresh at 0, a 20-pixel strut at 1, add at 2, an 8-pixel
    // strut at 3, edit at 4, an 8-pixel strut at 5, cancel at 6, a 20-pixel strut at 7 and done at
    // 8.
    JPanel bp = new JPanel(new GridBagLayout());
    int x = 0;
    bp.add(
      refreshButton,
      AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
    bp.add(
      Box.createHorizontalStrut(20),
      AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, false, false));
    bp.add(
      addButton,
      AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
    bp.add(
      Box.createHorizontalStrut(8),
      AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, false, false));
    bp.add(
      editButton,
      AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
    bp.add(
      Box.createHorizontalStrut(8),
      AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, false, false));
    bp.add(
      removeButton,
      AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));

    // The only cell in the bar passed a weight of 1.0.
    bp.add(
      Box.createHorizontalStrut(20),
      AwtUtil.getConstraints(x++, 0, 1.0f, 0.0f, 1, 1, false, false));

    bp.add(
      quitButton,
      AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
      
    mainPanel.add(bp, AwtUtil.getConstraints(0, 2, 0.0f, 0.0f, 1, 1, true, true));

    addButton.addActionListener(this);
    editButton.addActionListener(this);
    refreshButton.addActionListener(this);
    removeButton.addActionListener(this);
    quitButton.addActionListener(this);

  }

  private void refresh() {
    // Asks the OnlineManager to refresh bills for the underlying account, then reloads the
    // snapshot from the payment list.
    om.refreshBills(svc, account.getAccount());
    tableModel.refresh();
  }

  private void editPayment() {
    // getSelectedRow returns -1 when no row is selected, which gives a beep.
    int selectedRow = table.getSelectedRow();
    if(selectedRow<0) {
      mdGUI.beep(); return; 
    }
    // The row index is used as a list index because the snapshot copies the list in order.
    OnlinePayment payment = payments.getPayment(table.getSelectedRow());
    if (payment == null) {
      mdGUI.beep();  return; 
    }
    // The wizard works on the clone rather than on the instance held in the payment list.
    payment = (OnlinePayment) payment.clone();
    SelectPayeePane paymentPane = new SelectPayeePane(mdGUI, account, om, svc, (Frame) getParent(), payment);
    // set up the wizard
    Wizard theWizard = new Wizard(
      (Frame)getParent(), mdGUI,
      mdGUI.getStr("online_bills_title"),
      paymentPane,
      true);
    theWizard.setNextButtonEnabled(true);
    theWizard.setVisible(true);
    // The wizard is modal, so this runs after it closes and picks up any change to the list.
    tableModel.refresh();
  }
  
  @Override
  public void goneAway() {
    // Detaches the listener added in the constructor, so the list no longer calls into this
    // dialog.
    payments.removeListener(this);
  }

  public void actionPerformed(ActionEvent ae) {
    // Dispatches on the identity of the button that fired.
    Object src = ae.getSource();

    if (src == quitButton) {
      goAway();
    } else if (src == removeButton) {
      int selectedRow = table.getSelectedRow();
      if (selectedRow >= 0) {
        // A null payment at the selected row is ignored without a beep.
        OnlinePayment payment = payments.getPayment(selectedRow);
        if (payment != null) {
          om.removePayment(account.getAccount(), payment);
        }
      } else {
        mdGUI.beep();
      }
    } else if (src == editButton) {
      editPayment();
    } else if (src == refreshButton) {
      refresh();
    } else if (src == addButton) {
      // set up the wizard
      Wizard theWizard = new Wizard(
        (Frame)getParent(), mdGUI,
        mdGUI.getStr("online_bills_title"),
        new SelectPayeePane(mdGUI, account, om, svc,(Frame)getParent()),
        true);
      theWizard.setNextButtonEnabled(true);
      // this will cause a modal wizard
      theWizard.setVisible(true);
    }
  }

  private void setupInboxPane(JPanel inboxPane) {
    inboxPane.setLayout(new GridBagLayout());

  }

  /**
   * The data in this table is taken from more than one source.
   */
  private class OutboxTableModel extends AbstractTableModel {

    /**
     * Snapshot of the account's online payments.
     */
    private OnlinePayment[] paymentArray = new OnlinePayment[0];

    public synchronized void refresh() {
      // Holding the list's lock keeps the count and the elements read below consistent with each
      // other, and clearOldPayments runs first so pruned entries are not counted; with three
      // payments left, the array has length 3 and rows 0 to 2.
      synchronized (payments) {
        payments.clearOldPayments();
        int numPmts = payments.getPaymentCount();
        OnlinePayment[] tmpPmts = new OnlinePayment[numPmts];
        int idx = 0;
        for (int i = 0; i < numPmts; i++) {
          tmpPmts[i] = payments.getPayment(i);
        }
        paymentArray = tmpPmts;
      }
      // Fired after leaving the list's lock, so the table is told only once the new array is in
      // place.
      fireTableDataChanged();
    }

    public int getRowCount() {
      return paymentArray.length;
    }

    public int getColumnCount() {
      return 4;
    }

    /**
     * Synchronized on the model, like refresh, so a cell is not read while the array is being
     * replaced.
     */
    public synchronized Object getValueAt(int row, int column) {
      OnlinePayment pmt = paymentArray[row];
      if (pmt == null) {
        return "?";
      }

      switch (column) {
        case 0 :
          {
            OnlinePayee payee = svc.getPayeeForPayment(account,pmt);
            if (payee != null) {
              return payee.getPayeeName();
            } else {
              // Shown when no payee matches, for example "?-17" for payee list ID 17.
              return "?-" + pmt.getPayeeListID();
            }
          }
        case 1 :
          // The due date is a millisecond time wrapped in a Date for the short formatter.
          return dateFormat.format(new Date(pmt.getDateDue()));
        case 2 :
          return pmt.getAmount();
        case 3 :
          {
            // Each known status code maps to a localized label, and any other code falls through
            // to the empty string below.
            String pmtStatus = pmt.getPaymentStatus();
            if (pmtStatus.equals("CANCELEDON")) {
              return mdGUI.getStr("canceled");
            } else if (pmtStatus.equals("PROCESSEDON")) {
              return mdGUI.getStr("processed");
            } else if (pmtStatus.equals("WILLPROCESSON")) {
              return mdGUI.getStr("will_process");
            } else if (pmtStatus.equals("FAILEDON")) {
              return mdGUI.getStr("failed");
            } else if (pmtStatus.equals("NOFUNDSON")) {
              return mdGUI.getStr("no_funds");
            }
          }
      }
      return "";
    }

    @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0 :
          return mdGUI.getStr("payee");
        case 1 :
          return mdGUI.getStr("table_column_date");
        case 2 :
          return mdGUI.getStr("amount");
        case 3 :
          return mdGUI.getStr("status");
      }
      // Returned for any column index outside 0 to 3.
      return "?";
    }
  }
}
