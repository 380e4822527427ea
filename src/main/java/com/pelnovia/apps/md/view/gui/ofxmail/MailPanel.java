/*
 * Shows an OnlineMail's sender, recipient, subject and body in editable fields and writes the
 * edited text back into that same object. The constructor lays out three labelled single-line
 * fields above a scrolling body area, then loads the mail through setMail. setMail can be called
 * again to show another message. saveSettings checks each field's length in a fixed order and
 * reports only the first failure through the GUI's error message. Values are copied into the mail
 * only when every check passes, so a failed save leaves the mail unchanged.
 */
package com.pelnovia.apps.md.view.gui.ofxmail;

import com.pelnovia.apps.md.model.OnlineMail;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel for viewing and editing an online mail message.
 */

public class MailPanel extends JPanel {

  private PelnoviaGUI mdGUI;
  /**
   * The mail last given to setMail, or null. saveSettings writes into this object, so the caller
   * sees the edits through its own reference.
   */
  private OnlineMail mail = null;
  private JTextField toField;
  private JTextField fromField;
  private JTextField subjectField;
  private JTextArea msgField;

  public MailPanel(PelnoviaGUI mdGUI, OnlineMail mail) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.mail = mail;
    // Row counter for the layout. Each label and its field share one row, and y++ on the field
    // moves the next pair down, so the body area lands in row 3.
    int y = 0;
    toField = new JTextField("", 32);
    fromField = new JTextField("", 32);
    subjectField = new JTextField("", 60);
    msgField = new JTextArea(10, 60);
    add(new JLabel(mdGUI.getStr("msg_from") + ":", SwingConstants.RIGHT),
        AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 0));
    add(fromField, AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true, 4, 0, 4, 4));
    add(new JLabel(mdGUI.getStr("msg_to") + ":", SwingConstants.RIGHT),
        AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 0));
    add(toField, AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true, 4, 0, 4, 4));
    add(new JLabel(mdGUI.getStr("msg_subj") + ":", SwingConstants.RIGHT),
        AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 0));
    add(subjectField, AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true, 4, 0, 4, 4));
    // The body area goes in the row after the three text fields, inside a scroll pane so long
    // messages can scroll.
    add(new JScrollPane(msgField),
        AwtUtil.getConstraints(0, y, 1, 1, 2, 1, true, true, 4, 4, 4, 4));
    // Loads the mail given to the constructor. With a null mail the fields simply stay empty.
    setMail(mail);
  }

  /**
   * Resets every field so that no text from a previously shown mail survives. This matters when
   * setMail is then given null.
   */
  private void clearFields() {
    toField.setText("");
    fromField.setText("");
    subjectField.setText("");
    msgField.setText("");
  }

  /**
   * Set the mail object.
   */
  public void setMail(OnlineMail mail) {
    this.mail = mail;
    // Clearing happens before the null check, so setMail(null) still blanks out the previous
    // message.
    clearFields();
    if (mail == null) {
      return;
    }
    fromField.setText(mail.getFrom());
    toField.setText(mail.getTo());
    subjectField.setText(mail.getSubject());
    msgField.setText(mail.getMessage());
  }

  /**
   * Save the current field settings.
   *
   * @return true if successful, false if not.
   */
  public boolean saveSettings() {
    // the sender may be at most 32 characters long
    if (fromField.getText().length() < 0 || fromField.getText().length() > 32) {
      // The error text is built from localized fragments: the field name appears twice and the
      // bounds once each. For example, a 33-character sender fails here, the text names the From
      // field with bounds 0 and 32, and the method returns before any later field is checked.
      mdGUI.showErrorMessage(
          mdGUI.getStr("bad_field_0")
              + mdGUI.getStr("msg_from")
              + mdGUI.getStr("bad_field_1")
              + mdGUI.getStr("msg_from")
              + mdGUI.getStr("bad_field_2")
              + "0"
              + mdGUI.getStr("bad_field_3")
              + "32"
              + mdGUI.getStr("bad_field_4"));
      return false;
    }
    // the recipient may be at most 32 characters long
    if (toField.getText().length() < 0 || toField.getText().length() > 32) {
      mdGUI.showErrorMessage(
          mdGUI.getStr("bad_field_0")
              + mdGUI.getStr("msg_to")
              + mdGUI.getStr("bad_field_1")
              + mdGUI.getStr("msg_to")
              + mdGUI.getStr("bad_field_2")
              + "0"
              + mdGUI.getStr("bad_field_3")
              + "32"
              + mdGUI.getStr("bad_field_4"));
      return false;
    }
    // the subject may be at most 60 characters long
    if (subjectField.getText().length() < 0 || subjectField.getText().length() > 60) {
      // Same pattern as above, but the subject is allowed up to 60 characters, which matches the
      // 60 columns the field was created with.
      mdGUI.showErrorMessage(
          mdGUI.getStr("bad_field_0")
              + mdGUI.getStr("msg_subj")
              + mdGUI.getStr("bad_field_1")
              + mdGUI.getStr("msg_subj")
              + mdGUI.getStr("bad_field_2")
              + "0"
              + mdGUI.getStr("bad_field_3")
              + "60"
              + mdGUI.getStr("bad_field_4"));
      return false;
    }
    // the message body may be at most 2000 characters long
    if (msgField.getText().length() < 0 || msgField.getText().length() > 2000) {
      // The body limit of 2000 characters is the widest check. A 2001-character message is
      // rejected and none of the four values is stored.
      mdGUI.showErrorMessage(
          mdGUI.getStr("bad_field_0")
              + mdGUI.getStr("msg_body")
              + mdGUI.getStr("bad_field_1")
              + mdGUI.getStr("msg_body")
              + mdGUI.getStr("bad_field_2")
              + "0"
              + mdGUI.getStr("bad_field_3")
              + "2000"
              + mdGUI.getStr("bad_field_4"));
      return false;
    }

    // With no mail (a null one was given) there is nothing to store the fields in.
    if (mail == null) {
      return false;
    }
    // set all the values
    mail.setFrom(fromField.getText());
    mail.setTo(toField.getText());
    mail.setSubject(subjectField.getText());
    mail.setMessage(msgField.getText());
    // Reached only after all four setters have run, so true means the mail now holds exactly what
    // the fields show.
    return true;
  }
}
