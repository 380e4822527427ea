package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.StringUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Modal dialog asking for a new account book name. The chosen file is read afterwards through
 * getBookFile, which is null after Cancel or close.
 */
public class AccountBookSaveDialog extends JDialog implements ActionListener, PropertyChangeListener {

  private String typedText = null;
  private JTextField textField;
  private JOptionPane optionPane;
  private String btnCreate;
  private String btnCancel;
  private File bookFile = null;
  private final Resources resources;

  /** Creates the reusable dialog. */
  public AccountBookSaveDialog(Frame aFrame, Resources resources, Icon icon) {
    // Modal, so setVisible(true) blocks the caller until clearAndHide runs.
    super(aFrame, true);
    this.resources = resources;

    //Create an array of the text and components to be displayed.
    btnCancel = resources.getString("cancel");
    btnCreate = resources.getString("create");
    setTitle(resources.getString("new_account_book"));

    textField = new JTextField(24);
    // The default name is an unused book file name with its extension removed.
    String defaultName = StringUtils.stripExtension(AccountBook.getUnusedFriendlyFile().getName());
    textField.setText(defaultName);

    String msgString1 = resources.getString("account_book_name") + ": ";
    Object[] array = {msgString1, textField};

    //Create an array specifying the number of dialog buttons
    //and their text.
    Object[] options = {btnCreate, btnCancel};

    //Create the JOptionPane.
    optionPane = new JOptionPane(array,
            JOptionPane.QUESTION_MESSAGE,
            JOptionPane.YES_NO_OPTION,
            icon, options, options[0]);

    //Make this dialog display it.
    setContentPane(optionPane);

    //Handle window closing correctly.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        // if the user presses the X button, its effect is the same as hitting Cancel
        /*
         * Instead of directly closing the window,
         * we're going to change the JOptionPane's
         * value property.
         */
        optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
      }
    });

    //Ensure the text field always gets the first focus.
    this.addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent ce) {
        textField.requestFocusInWindow();
      }
    });

    //Register an event handler that reacts to option pane state changes.
    textField.addActionListener(this);
    optionPane.addPropertyChangeListener(this);

    pack();
    setLocationRelativeTo(null);
  }

  /**
   * This method handles events for the text field.
   */
  public void actionPerformed(ActionEvent e) {
    // Pressing Enter in the name field acts the same as clicking Create.
    optionPane.setValue(btnCreate);
  }

  /**
   * This method reacts to state changes in the option pane.
   */
  public void propertyChange(PropertyChangeEvent e) {
    String prop = e.getPropertyName();

    // Events arriving while the dialog is hidden are ignored.
    if (isVisible()
            && (e.getSource() == optionPane)
            && ("value".equals(prop) || "inputValue".equals(prop))) {
      Object value = optionPane.getValue();

      // Resetting the value below fires this listener again; returning here keeps that reset from
      // being handled as a button press.
      if (value == JOptionPane.UNINITIALIZED_VALUE) {
        //ignore reset
        return;
      }

      //Reset the JOptionPane's value so that pressing the same
      //button again fires another property change.
      optionPane.setValue(
              JOptionPane.UNINITIALIZED_VALUE);

      if (btnCreate.equals(value)) {
        File _bookFile = AccountBook.getBookFileForName(textField.getText());
        // A name is accepted only when no book file exists for it yet. Otherwise the dialog stays
        // open with the name selected, and bookFile is left unchanged.
        if (!_bookFile.exists()) {
          bookFile = _bookFile;
          clearAndHide();
        } else {
          textField.selectAll();
          JOptionPane.showMessageDialog(
                  this,
                  resources.getString("account_book_already_exists"),
                  resources.getString("try_again"),
                  JOptionPane.ERROR_MESSAGE);
          typedText = null;
          textField.requestFocusInWindow();
        }
      } else { //user closed dialog or clicked cancel
        typedText = null;
        clearAndHide();
      }
    }
  }

  /**
   * This method clears the dialog and hides it.
   */
  public void clearAndHide() {
    textField.setText(null);
    setVisible(false);
  }

  /**
   * Null unless Create was accepted for a name whose book file did not yet exist.
   */
  public File getBookFile() {
    return bookFile;
  }
}
