/*
 * Non-modal dialog listing the account's address book entries, with buttons to add, delete and
 * edit them and a double-click shortcut for edit. Every change goes through the AddressBook taken
 * from the root account. Each action is followed by refresh, which re-sorts the book and reloads
 * the whole list from it. Add and edit open the modal entry dialog, which edits an entry object in
 * place; add keeps a new entry only when that dialog was not canceled.
 */
package com.pelnovia.apps.md.view.gui.addressbook;

import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/** A window for editing the address book */
public class AddressBookWin
  extends SecondaryDialog
  implements ActionListener
{
  private AddressBook addressBook;
  private JButton     doneButton;
  private JButton     addButton;
  private JButton     deleteButton;
  private JButton     editButton;
  private JList       addressList;
  private PelnoviaGUI      mdGUI;
  private RootAccount rootAccount;

  public AddressBookWin(PelnoviaGUI mdGUI, RootAccount rootAccount, Frame parent) {
    super(mdGUI, parent, mdGUI.getStr("tools_address_book"), false);

    this.mdGUI = mdGUI;
    this.rootAccount = rootAccount;

    // build the list of buttons to the (right) side of the address list
    JPanel sideButtonPanel = new JPanel(new GridBagLayout());
    sideButtonPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
    doneButton   = new JButton(mdGUI.getStr("done"));
    addButton    = new JButton(mdGUI.getStr("add"));
    editButton   = new JButton(mdGUI.getStr("edit"));
    deleteButton = new JButton(mdGUI.getStr("delete"));
    sideButtonPanel.add(
        this.addButton,
        AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, false));
    sideButtonPanel.add(
        this.deleteButton,
        AwtUtil.getConstraints(0, 1, 1f, 0f, 1, 1, true, false));
    sideButtonPanel.add(
        this.editButton,
        AwtUtil.getConstraints(0, 2, 1f, 0f, 1, 1, true, false));
    sideButtonPanel.add(
        Box.createVerticalStrut(24),
        AwtUtil.getConstraints(0, 3, 0f, 1f, 1, 1, false, false));
    sideButtonPanel.add(
        this.doneButton,
        AwtUtil.getConstraints(0, 4, 1f, 0f, 1, 1, true, false));

    // Must be assigned before the refresh call below, which reads the book to fill the list.
    this.addressBook = rootAccount.getAddressBook();
    this.addressList = new JList();
    refresh();
    JScrollPane addressPane = new JScrollPane(this.addressList);

    JPanel p = new JPanel(new GridBagLayout());
    p.add(
        addressPane,
        AwtUtil.getConstraints(0, 0, 1f, 1f, 1, 1, true, true));
    p.add(
        sideButtonPanel,
        AwtUtil.getConstraints(1, 0, 0f, 1f, 1, 1, true, true));
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    // Set up the listeners
    this.doneButton.addActionListener(this);
    this.addButton.addActionListener(this);
    this.deleteButton.addActionListener(this);
    this.editButton.addActionListener(this);
    // A double-click anywhere in the list edits the current selection; with nothing selected it
    // does nothing.
    this.addressList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount()==2)
          editButtonPressed();
      }
    });

    // set up the window
    getContentPane().add(p);
    setRememberSizeLocationKeys("gui.addrbook_size", "gui.addrbook_location");
  }

  /**
   * Left empty: nothing in this window depends on preferences.
   */
  public void preferencesUpdated() {
    // nothing to do
  }

  /** Called when the "Edit" button is pressed */
  private void editButtonPressed() {
    // The list holds the entry objects themselves, so the selection can be cast back to an entry.
    AddressBook.AddressEntry entry =
      (AddressBook.AddressEntry)this.addressList.getSelectedValue();
    if (entry != null) {
      // The entry dialog changes the entry in place, so refresh runs after setVisible returns
      // whether or not it was canceled, re-sorting in case the name changed.
      AddressBookEntryWindow ew =
        new AddressBookEntryWindow(entry, this.mdGUI, null /* no parent */);
      ew.setVisible(true);
      refresh();
    }
  }

  /** Called when the "Delete" button is pressed */
  private void deleteButtonPressed() {
	AddressBook.AddressEntry entry =
      (AddressBook.AddressEntry)this.addressList.getSelectedValue();
    if (entry != null) {
      // Nothing is removed unless the user confirms the question.
      if (this.mdGUI.askQuestion(this.mdGUI.getStr("confirm_delete_addrbkentry"))) {
        this.addressBook.removeEntry(entry);
        refresh();
      }
    }
  }

  /** Called when the "Add" button is pressed */
  private void addButtonPressed() {
    // AddressEntry is an inner class, so a new entry is created through this book instance; it
    // joins the book only if the dialog was closed with OK.
    AddressBook.AddressEntry entry = this.addressBook.new AddressEntry();
    AddressBookEntryWindow ew =
        new AddressBookEntryWindow(entry, this.mdGUI, null);
    ew.setVisible(true);
    if (!ew.wasCanceled()) {
      this.addressBook.addEntry(entry);
      refresh();
    }
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    // Buttons are told apart by the identity of the event source.
    if      (src == this.doneButton)   {  goAway(); }
    else if (src == this.editButton)   { editButtonPressed();   }
    else if (src == this.deleteButton) { deleteButtonPressed(); }
    else if (src == this.addButton)    { addButtonPressed();    }
  }

  /** Refresh the list */
  private void refresh() {
    // Sorting first puts the rows in the book's order. setListData then replaces the whole list
    // content with the Vector copy, and the list's renderer, by default using toString, supplies
    // each row's text.
    this.addressBook.sortEntries();
    Vector namesVector = new Vector();
    int size = this.addressBook.getSize();
    for (int count=0; count<size; count++)
      namesVector.addElement(this.addressBook.getEntry(count));
    this.addressList.setListData(namesVector);
  }
}
