/*
 * Collects a name, a base currency and a file type in a modal dialog, and builds a new AccountBook
 * from them. A default CurrencyTable is created up front, and both the currency combo box, through
 * CurrencyModel, and the edit-currency window work on that same table. The currency row is added
 * only when multi-currency support is enabled. Pressing OK sets the table's base type, rejects a
 * name whose book file already exists, and otherwise creates the book and closes. Callers check
 * wasCancelled and then read getNewAccountBook.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/** A window which allows the user to specify information about a new file
    (account book).  */

public class CreateFileWindow extends SecondaryDialog implements ActionListener, 
                                                                 OKButtonListener, 
                                                                 ItemListener {

  private JButton editCurrencyButton;
  /**
   * Its selected index n picks three resource keys: "new_file_typen" for the label,
   * "new_file_descn" for the description and "new_file_contentsn" for the contents passed to the
   * new book. All three key families must cover both indices.
   */
  private JComboBox fileTypeChoice;
  private JComboBox currencyTypeChoice;  // a list of all available currency types
  private JTextArea fileDescriptionArea;
  private final JTextField fileNameField;
  private CurrencyTable currencyTable;   // a table of all currency types
  private CurrencyModel currencyModel;
  private PelnoviaGUI pelnoviaGUI;
  private boolean wasCancelled = true;
  private Frame parentFrame;
  private ResourceBundle resources;
  private Main main;
  private AccountBook newBook;

  /** Create a new CreateFileWindow */
  public CreateFileWindow(Frame parent, PelnoviaGUI mdGUI) {
    super(mdGUI, parent, mdGUI.getStr("new_file_win_title"), true);
    parentFrame = parent;
    pelnoviaGUI = mdGUI;
    main = mdGUI.getMain();
    resources = mdGUI.getResources();
    
    // When multi-currency support is off, the default table is created with the flag set to true
    // and the currency row is left out of the layout.
    boolean multiCurrency = main.getSourceInformation().getMultiCurrencyEnabled();
    
    // create a default CurrencyTable
    currencyTable =
      CurrencyTable.createDefaultTable(resources.getString("default_currency"), !multiCurrency);

    // the file type choice list
    String[] fileTypes = { resources.getString("new_file_type0"),
                           resources.getString("new_file_type1") };
    // Index 0 is preselected, which matches the "new_file_desc0" text placed in the description
    // area below.
    fileTypeChoice = new JComboBox(fileTypes);
    fileTypeChoice.setSelectedIndex(0);
    fileTypeChoice.addItemListener(this);

    // the edit currency button
    editCurrencyButton = new JButton(resources.getString("edit..."));

    // the file description text area
    fileDescriptionArea = new JTextArea(resources.getString("new_file_desc0"));
    fileDescriptionArea.setEditable(false);
    fileDescriptionArea.setBorder(null); // make it look like a label
    fileDescriptionArea.setOpaque(false);
    fileDescriptionArea.setLineWrap(true);
    fileDescriptionArea.setWrapStyleWord(true);

    // the currency type choice list (currencies only, no securities)
    currencyModel =
      new CurrencyModel(currencyTable, 0);
    currencyTypeChoice = new JComboBox(currencyModel);
    // Starts the choice on the table's base currency, so pressing OK without touching it keeps
    // that base.
    currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());

    // The window's close control does not dispose the dialog by itself, so closing goes through
    // the button handling and goAway.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    // create the UI
    java.awt.GridBagLayout gridbag = new java.awt.GridBagLayout();
    JPanel mainPanel = new JPanel(new java.awt.BorderLayout());
    JPanel infoPanel = new JPanel(gridbag);
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    mainPanel.add(infoPanel, BorderLayout.CENTER);
    mainPanel.add(new OKButtonPanel(mdGUI, this,
                                    3), // OK and cancel buttons
                  BorderLayout.SOUTH);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    // Rows are laid out by this counter. Cells that share a row use currentY, and only the last
    // cell in a row uses currentY++, so a label and its field stay side by side.
    int currentY = 0;

    // header
    JLabel firstLabel = new JLabel(resources.getString("new_file_header"),
                                   JLabel.CENTER);
    infoPanel.add(firstLabel, AwtUtil.getConstraints(0, currentY++, 1.0f, 2.0f,
                                                     3, 1,
                                                     true, true));
    infoPanel.add(Box.createVerticalStrut(10),
                  AwtUtil.getConstraints(0, currentY++, 0.0f, 0.0f,
                                         1, 1,
                                         true, true));

    // file name
    JLabel fileNameLabel = new JLabel(resources.getString("account_book_name") + ": ");
    // Prefills a name that AccountBook reports as unused, so OK usually succeeds without editing
    // the field.
    fileNameField = new JTextField(com.pelnovia.apps.md.model.AccountBook.getUnusedFriendlyFileName());
    infoPanel.add(fileNameLabel, AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f,
                                                        1, 1,
                                                        true, true));
    infoPanel.add(fileNameField, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f,
                                                        1, 1,
                                                        true, true));
    // spacing
    infoPanel.add(Box.createVerticalStrut(10),
                  AwtUtil.getConstraints(0, currentY++, 0.0f, 0.0f,
                                         1, 1,
                                         true, true));

    // currency type
    if (multiCurrency) {
      // label
      infoPanel.add(new JLabel(resources.getString("new_file_currency")+": ",
                               JLabel.RIGHT),
                    AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f,
                                           1, 1,
                                           true, true));
      // choice list
      infoPanel.add(currencyTypeChoice,
                    AwtUtil.getConstraints(1, currentY, 1.0f, 0.0f,
                                           1, 1,
                                           true, true));
      // edit button
      infoPanel.add(editCurrencyButton,
                    AwtUtil.getConstraints(2, currentY++, 0.0f, 0.0f,
                                           1, 1,
                                           true, true));
    }
    // spacing
    infoPanel.add(Box.createVerticalStrut(10),
                  AwtUtil.getConstraints(0, currentY++, 0.0f, 1.0f,
                                         1, 1,
                                         true, false));

    // file type
    // label
    infoPanel.add(new JLabel(resources.getString("new_file_type")+": ",
                             JLabel.RIGHT),
                  AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f,
                                         1, 1,
                                         true, true));
    // choice list
    infoPanel.add(fileTypeChoice,
                  AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f,
                                         2, 1,
                                         true, true));
    // spacing
    infoPanel.add(Box.createVerticalStrut(10),
                  AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f,
                                         2, 1,
                                         true, true));
    // file description
    infoPanel.add(fileDescriptionArea,
                  AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f,
                                         2, 1,
                                         true, true));

    // spacing
    infoPanel.add(Box.createVerticalStrut(10),
                  AwtUtil.getConstraints(0, currentY++, 1.0f, 1.0f,
                                         3, 1,
                                         true, true));

    // Gives the read-only description area the header label's font, so it matches the labels
    // around it.
    fileDescriptionArea.setFont(firstLabel.getFont());

    editCurrencyButton.addActionListener(this);

    // Syncs the description with the initial selection before the window is shown.
    fileTypeSelected();

    AwtUtil.setupWindow(this, 530, 300, parentFrame);
  }

  private void fileTypeSelected() {
    int selectedType = fileTypeChoice.getSelectedIndex();
    // Returns early on a negative index, which means nothing is selected; otherwise the resource
    // key would be "new_file_desc-1".
    if (selectedType < 0) { return; }
    fileDescriptionArea.setText(resources.getString("new_file_desc"+
                                                    selectedType));
  }

  /**
   * if the user clicked the "cancel" button, then this will return true
   */
  public boolean wasCancelled() {
    // Also reports true when no book was built. For example, if OK set wasCancelled to false but
    // the name already existed and the dialog was then closed another way, newBook is still null
    // and this returns true.
    return wasCancelled || newBook == null;
  }

  public AccountBook getNewAccountBook() {
    return newBook;
  }

  /** overridden to tell the currency model that the window is gone */
  @Override
  public void goneAway() {
    currencyModel.goneAway();
  }

  // OKButtonListener interface

  public void buttonPressed(int buttonID) {
    if (buttonID == 0) { // OK
      // Cleared before the duplicate-name check, so a rejected OK still counts as not cancelled;
      // wasCancelled() covers that case through the newBook test.
      wasCancelled = false;
      CurrencyType baseCurrency =
        (CurrencyType)currencyTypeChoice.getSelectedItem(); // may be null
      String fileType =
        resources.getString("new_file_contents"+
                            fileTypeChoice.getSelectedIndex());
      // The base type is set on the shared table before the file check, so it stays changed even
      // when the name is rejected and the dialog remains open.
      currencyTable.setBaseType(baseCurrency);
      java.io.File bookFile = AccountBook.getBookFileForName(fileNameField.getText());
      // An existing file keeps the dialog open: the name is selected and refocused after the error
      // message so the user can type a new one.
      if (bookFile.exists()) {
        fileNameField.selectAll();
        JOptionPane.showMessageDialog(this, resources.getString("account_book_already_exists"), 
                                      resources.getString("try_again"), JOptionPane.ERROR_MESSAGE);
        fileNameField.requestFocusInWindow();
        return;
      }
      // The book takes the same table that the combo box and the currency editor have been working
      // on.
      newBook = new AccountBook(bookFile, currencyTable, fileType);
      goAway();
    } else if (buttonID == 2) { // cancel
      // No book is built on cancel, so getNewAccountBook stays null.
      wasCancelled = true;
      goAway();
    }
  }

  // ActionListener interface

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == editCurrencyButton) {
      // The editor works directly on currencyTable. Afterwards the model is resynchronized so the
      // combo box list reflects any currencies that were added or changed.
      EditCurrencyWindow ecw =
        new EditCurrencyWindow(parentFrame, currencyTable,
                               resources, pelnoviaGUI.getMain(),
                               pelnoviaGUI);
      ecw.setVisible(true);
      currencyModel.resynchronize();
    }
  }

  // ItemListener interface

  public void itemStateChanged(ItemEvent evt) {
    if (evt.getSource() == fileTypeChoice) {
      fileTypeSelected();
    }
  }

} // CreateFileWindow
