/*
 * Modal dialog showing one address book entry in four editable fields, writing them back into that
 * same entry object only when OK is pressed. The constructor fills the fields from the entry, so
 * the dialog opens with its current values. The caller passes the entry in, shows the dialog, then
 * reads wasCanceled to learn whether the entry was changed.
 */
package com.pelnovia.apps.md.view.gui.addressbook;

import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/** The win for editing an AddressBookEntry */
public class AddressBookEntryWindow
  extends SecondaryDialog
  implements OKButtonListener
{
  private AddressBook.AddressEntry entry;
  private JTextField  nameField;
  private JTextArea   addressArea;
  private JTextField  phoneField;
  private JTextField  emailField;
  /**
   * Starts true, so the dialog reports canceled unless the OK branch of buttonPressed runs.
   */
  private boolean     wasCanceled = true;

  public AddressBookEntryWindow(AddressBook.AddressEntry address, PelnoviaGUI mdGUI, Frame parent) {
    super(mdGUI, parent, mdGUI.getStr("edit"), true /* is modal */);

    // Create components
    JPanel editFieldsPanel = new JPanel(new GridBagLayout());

    this.entry     = address;
    this.nameField = new JTextField(15);
    this.addressArea = new JTextArea(4, 20);
    this.phoneField = new JTextField(15);
    this.emailField = new JTextField(15);
    // Values are copied into the fields here; edits stay in the fields and reach the entry only on
    // OK.
    this.nameField.setText(address.getName());
    this.addressArea.setText(address.getAddress());
    this.phoneField.setText(address.getPhoneNumber());
    this.emailField.setText(address.getEmailAddress());

    // Add components
    editFieldsPanel.add(new JLabel(mdGUI.getStr("name") + ": ", SwingConstants.RIGHT),
                        AwtUtil.getConstraints(0, 0, 0f, 1f, 1, 1, true, false));
    editFieldsPanel.add(nameField,
                        AwtUtil.getConstraints(1, 0, 1f, 1f, 1, 1, true, false));
    editFieldsPanel.add(new JLabel(mdGUI.getStr("address") + ": ", SwingConstants.RIGHT),
                        AwtUtil.getConstraints(0, 1, 0f, 1f, 1, 1, true, false));
    // The address area sits in a scroll pane so that multi-line addresses longer than its four
    // rows can be scrolled.
    editFieldsPanel.add(new JScrollPane(addressArea),
                        AwtUtil.getConstraints(1, 1, 1f, 4f, 1, 4, true, true));
    editFieldsPanel.add(new JLabel(mdGUI.getStr("phone_number") + ": ", SwingConstants.RIGHT),
                        AwtUtil.getConstraints(0, 5, 0f, 1f, 1, 1, true, false));
    editFieldsPanel.add(phoneField,
                        AwtUtil.getConstraints(1, 5, 1f, 1f, 1, 1, true, false));
    editFieldsPanel.add(new JLabel(mdGUI.getStr("email_address") + ": ", SwingConstants.RIGHT),
                        AwtUtil.getConstraints(0, 6, 0f, 1f, 1, 1, true, false));
    editFieldsPanel.add(emailField,
                        AwtUtil.getConstraints(1, 6, 1f, 1f, 1, 1, true, false));
    editFieldsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    JPanel p = new JPanel(new GridBagLayout());
    p.add(editFieldsPanel,
          AwtUtil.getConstraints(0, 0, 1f, 1f, 1,1, true, true));
    // This dialog is passed as the panel's listener, so OK and cancel presses come back through
    // buttonPressed.
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
          AwtUtil.getConstraints(0, 1, 1f, 0f, 1,1, false, false));
    p.setBorder(new EmptyBorder(0, 0, 10, 0));

    // set up the window
    getContentPane().add(p);
    AwtUtil.setupWindow(this, 440, 250, parent);
  }

  /** Was the window canceled */
  public boolean wasCanceled() {
    return this.wasCanceled;
  }

  /**
   * OK copies every field into the entry, overwriting all four values even when unchanged. Button
   * 2 counts as cancel and leaves the entry untouched. Both paths close through goAway, and any
   * other number does nothing.
   */
  public void buttonPressed(int buttonNum) {
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
      wasCanceled = false;
      this.entry.setName(this.nameField.getText());
      this.entry.setAddress(this.addressArea.getText());
      this.entry.setPhoneNumber(this.phoneField.getText());
      this.entry.setEmailAddress(this.emailField.getText());
      goAway();
    } else if (buttonNum == 2) {  // cancel
      wasCanceled = true;
      goAway();
    }
  }

}
