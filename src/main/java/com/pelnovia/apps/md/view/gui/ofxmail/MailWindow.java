/*
 * Dialog that lists one online service's mail messages in a three-column table (from, to,
 * subject). Its buttons refresh the list from the server, compose a message, delete the selected
 * message, or close the dialog. The table model keeps an array snapshot of the service's
 * OnlineMailList, and each delete, new message, server refresh or onlineMailModified notification
 * is followed by a model refresh so the rows track the list. New messages are taken from the list
 * and edited in a MailPanel inside an OK/Cancel window. They are handed to the OnlineManager only
 * when OK is chosen and the panel's validation passes.
 */
package com.pelnovia.apps.md.view.gui.ofxmail;

import com.pelnovia.apps.md.model.OnlineMail;
import com.pelnovia.apps.md.model.OnlineMailList;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog for creating and managing online mail messages.
 */
public class MailWindow extends SecondaryDialog implements ActionListener {

  private OnlineService svc;
  private MDAccountProxy acct;
  private PelnoviaGUI mdGUI;
  /**
   * The mail list, fetched once from the service in the constructor. The table model snapshots it,
   * and the delete and new-message actions change it directly.
   */
  private OnlineMailList mail;
  private JButton refreshButton, newButton, delButton, quitButton;
  private JTable table;
  private MailTableModel tableModel;
  private OnlineManager om;

  private CustomDateFormat dateFormat;


  public MailWindow(PelnoviaGUI mdGUI, Frame parent, OnlineService svc, MDAccountProxy acct, OnlineManager om) {
    super(mdGUI, parent, mdGUI.getStr("outgoing_olp"), true);
    this.svc = svc;
    this.mdGUI = mdGUI;
    this.om = om;
    this.acct = acct;
    dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    this.mail = svc.getMail();

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    // create our table of messages
    this.tableModel = new MailTableModel();
    // The model is filled before the JTable is created, so the table has rows from its first
    // paint.
    this.tableModel.refresh();
    this.table = new JTable(tableModel);
    // Single selection means delete always acts on exactly one row, the one getSelectedRow
    // returns.
    this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // create our button widgets
    newButton = new JButton(mdGUI.getStr("new_msg"));
    delButton = new JButton(mdGUI.getStr("del_msg"));
    refreshButton = new JButton(mdGUI.getStr("refresh"));
    quitButton = new JButton(mdGUI.getStr("done"));

    // now put everything together
    p.add(new JScrollPane(table), AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, true));
    p.add(Box.createVerticalStrut(5), AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, false, false));
    JPanel bp = new JPanel(new GridBagLayout());
    int x = 0;
    // The button row holds Refresh, then a spacer, New and Delete grouped with a small spacer,
    // then another spacer, and finally Done. x++ gives each item its own column.
    bp.add(refreshButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
    bp.add(Box.createHorizontalStrut(20), AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, false, false));
    bp.add(newButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
    bp.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, false, false));
    bp.add(delButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
    bp.add(Box.createHorizontalStrut(20), AwtUtil.getConstraints(x++, 0, 1, 0, 1, 1, false, false));
    bp.add(quitButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
    p.add(bp, AwtUtil.getConstraints(0, 2, 0, 0, 1, 1, true, true));

    // add action listeners
    newButton.addActionListener(this);
    delButton.addActionListener(this);
    refreshButton.addActionListener(this);
    quitButton.addActionListener(this);

    getContentPane().add(p);

    AwtUtil.setupWindow(this, 630, 400, parent);
  }

  /**
   * For notification that the mail list has been modified.
   */
  public void onlineMailModified(OnlineMailList mail) {
    // Rebuilds the rows from the list held in the mail field.
    tableModel.refresh();
  }

  /**
   * Refresh the mail from the server and update the table.
   */
  private void refresh() {
    // Fetches from the server first and rebuilds the table second, so the table shows the
    // refreshed list rather than the old one.
    om.refreshMail(svc, acct.getAccount());
    tableModel.refresh();
  }

  /**
   * The table model for the mail list
   */
  private class MailTableModel extends AbstractTableModel {

    /**
     * Starts as an empty array, so the row count is 0 until the first refresh.
     */
    private OnlineMail mailArray[] = new OnlineMail[0];

    public MailTableModel() {
    }

    /**
     * Copies the list into a fresh array while holding the list's lock, so the count and each
     * getMail(i) come from one consistent state even if another thread changes the list. The rows
     * array is swapped only after the copy is complete. fireTableDataChanged runs after the lock
     * is released and makes the JTable reread every row.
     */
    public synchronized void refresh() {
      OnlineMail tmpPmts[];
      synchronized (mail) {
        int numPmts = mail.getMailCount();
        tmpPmts = new OnlineMail[numPmts];
        int idx = 0;
        for (int i = 0; i < numPmts; i++) {
          tmpPmts[i] = mail.getMail(i);
        }
        mailArray = tmpPmts;
      }
      fireTableDataChanged();
    }

    public int getRowCount() {
      return mailArray.length;
    }

    public int getColumnCount() {
      return 3;
    }

    /**
     * row indexes the current snapshot, not the live list. A null entry shows as "?", and any
     * column beyond 2 shows an empty string.
     */
    public synchronized Object getValueAt(int row, int column) {
      OnlineMail msg = mailArray[row];
      if (msg == null) return "?";
      switch (column) {
        case 0:
          return msg.getFrom();
        case 1:
          return msg.getTo();
        case 2:
          return msg.getSubject();
      }
      return "";
    }

    /**
     * The headers use the same string keys as the labels in MailPanel, so table and editor name
     * the fields alike.
     */
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return mdGUI.getStr("msg_from");
        case 1:
          return mdGUI.getStr("msg_to");
        case 2:
          return mdGUI.getStr("msg_subj");
      }
      return "?";
    }
  }

  /**
   * perform action.
   *
   * @param ae The ActionEvent generated by some component in this Dialog.
   */
  public void actionPerformed(ActionEvent ae) {
    Object src = ae.getSource();
    if (src == quitButton) {
      goAway();
    } else if (src == delButton) {
      // getSelectedRow gives -1 when nothing is selected, which leads to the beep. Otherwise the
      // row index is used directly as a list index, which lines up because refresh copies the list
      // in order.
      int selectedRow = table.getSelectedRow();
      if (selectedRow >= 0) {
        // The message is read from the live list, and removal happens only when an entry exists at
        // that index. The table is rebuilt straight afterwards.
        OnlineMail msg = mail.getMail(selectedRow);
        if (msg != null) {
          // remove message from account
          mail.removeMail(selectedRow);
          tableModel.refresh();
        }
      } else {
        mdGUI.beep();
      }
    } else if (src == refreshButton) {
      refresh();
    } else if (src == newButton) {
      newMessage();
    }
  }

  /**
   * Create a new message to submit.
   */
  private void newMessage() {
    // The panel edits this same msg object, so a successful saveSettings writes the fields
    // straight into what is later submitted.
    OnlineMail msg = mail.newMail();
    MailPanel mailPanel = new MailPanel(mdGUI, msg);
    OKButtonWindow okWin =
        new OKButtonWindow(mdGUI, null, mdGUI.getStr("new_msg"), null, OKButtonPanel.QUESTION_OK_CANCEL);
    // Cancel submits nothing. OK submits only when saveSettings returns true; when it returns
    // false, the panel has already shown the error.
    if (okWin.showDialog(mailPanel) == OKButtonPanel.ANSWER_OK) {
      if (mailPanel.saveSettings()) {
        om.submitNewMail(svc, acct.getAccount(), msg);
      }
    }
    // Runs whether or not anything was submitted, so any change newMail or the submission made to
    // the list is reflected in the table.
    tableModel.refresh();
  }

}
