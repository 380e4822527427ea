/*
 * Runs a two-step wizard that creates a new account book. The first pane checks that the typed
 * name maps to a book file that does not exist yet, then creates and loads a wrapper for it and
 * stores both in the outer fields newBookFile and newWrapper. The second pane reads those fields,
 * so it can only be built after the first pane succeeds. The second pane sets the base currency,
 * fills the book with accounts from a bundled template chosen by index, saves the trunk file,
 * closes the wizard and makes the new book current.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.GridC;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.InputStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/** The top-level class implementing the New File Wizard. */
public class NewFileWizard {

  private PelnoviaGUI mdGUI;
  /**
   * Set by ChooseFilePanel.storeValues before SetupAccountsPanel is constructed, and null until
   * then.
   */
  private File newBookFile = null;
  private AccountBookWrapper newWrapper = null;
  /**
   * Holds the pane sequence; the panes call back into it to change its title and to close it.
   */
  private Wizard wizard;

  public NewFileWizard(Frame parent, PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    String title = mdGUI.getStr("new_file_win_title");
    // The first pane is built here, so its default name is picked when the wizard is created, not
    // when it is shown.
    wizard = new Wizard(parent, mdGUI, title, new ChooseFilePanel(), true);
  }

  public void doIt() {
    // Showing the wizard starts the pane sequence at ChooseFilePanel.
    wizard.setVisible(true);
  }

  /** The first panel in the wizard sequence, in which the user enters a name
    * for the new account book. */
  private class ChooseFilePanel extends JPanel implements WizardPane {

    // values read/set by this panel
    private final JTextField fileNameField;

    /**
     * Empty while the last check passed; otherwise shows why Next was refused.
     */
    private JLabel errorLabel;

    ChooseFilePanel() {
      super(new GridBagLayout());

      JLabel fileNameLabel = new JLabel(mdGUI.getStr("account_book_name") + ": ");
      fileNameField = new JTextField("", 35);
      errorLabel = new JLabel("");
      errorLabel.setForeground(mdGUI.getColors().errorMessageForeground);
      errorLabel.setFont(errorLabel.getFont().deriveFont(java.awt.Font.ITALIC));

      add(fileNameLabel, GridC.getc(0, 0).label());
      add(fileNameField, GridC.getc(1, 0).field());
      // wy(1) lets this row take the spare height, and north() keeps the message right under the
      // field.
      add(errorLabel, GridC.getc(1, 1).field().wy(1).north());
      add(Box.createVerticalStrut(35), GridC.getc(1, 2));

      pickDefaultUnusedName();
    }


    /**
     * Fills the field with the name, minus its extension, of a book file not yet present in the
     * default folder, so the first Next normally passes the exists check.
     */
    private void pickDefaultUnusedName() {
      fileNameField.setText(
        StringUtils.stripExtension(
          AccountBook.getUnusedFriendlyFileInBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER).getName()
        )
      );
    }

    public void activated(Wizard wiz) {
      // The name is checked only in storeValues, so Next is enabled here without any check.
      wiz.setNextButtonEnabled(true);
    }

    /** Validates the inputs, and returns the next WizardPane */
    public WizardPane storeValues() {

      // whenever the user gives bad values, we display an error label describing
      // the problem
      String bookName = fileNameField.getText();
      // The same name always maps to the same file in the default folder, so a name already used
      // by a book is refused here.
      File bookFile = AccountBook.getBookFileForName(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, bookName);
      if (bookFile.exists()) {
        errorLabel.setText(mdGUI.getStr("account_book_already_exists"));
        fileNameField.selectAll();
        fileNameField.requestFocusInWindow();
        // Returning null keeps the wizard on this pane.
        return null;
      } else {
        // Clears a message left by an earlier failed attempt.
        errorLabel.setText("");
      }
      // The new book's folder; the next panel keeps using the wrapper made for it below.
      newBookFile = bookFile;
      newWrapper = AccountBookWrapper.createWrapperForNewFolder(bookFile);
      // Creating the wrapper can still fail after the exists check; this case is reported with the
      // same already-exists text.
      if(newWrapper==null) {
        errorLabel.setText("<html>"+mdGUI.getStr("account_book_already_exists")+"</html>");
        fileNameField.selectAll();
        fileNameField.requestFocusInWindow();
        return null;
      }
      try {
        // Loads the new, empty book so SetupAccountsPanel can build its currency table from
        // newWrapper.getBook(). On failure the error is shown, the wizard stays on this pane, and
        // newWrapper stays set.
        newWrapper.doInitialLoad(mdGUI.getMain());
      } catch (Exception e) {
        e.printStackTrace();
        errorLabel.setText(mdGUI.getStr("error")+": "+e.getLocalizedMessage());
        return null;
      }

      // Appends the name to the title: a title T becomes "T: Home" for the name Home.
      wizard.setTitle(wizard.getTitle()+": "+bookName);
      // A new second pane is built on each successful Next, so it always reads the current
      // newWrapper.
      return new SetupAccountsPanel();
    }

    public void goneAway() {}

    public JComponent getPanel() {
      return this;
    }

    public boolean isLastPane() {
      return false;
    }
  }

  /** The second panel in the setup sequence, in which the user sets up the Accounts and
    * the default currency. */
  private class SetupAccountsPanel extends JPanel implements WizardPane {

    private JButton editCurrencyButton;
    private JComboBox fileTypeChoice, currencyTypeChoice;
    private JTextArea fileDescriptionArea, errorLabel;
    /**
     * Default table made for the new book. It is shared with EditCurrencyWindow and CurrencyModel,
     * and storeValues sets its base type before passing it to the account reader.
     */
    private CurrencyTable currencyTable;
    private CurrencyModel currencyModel;

    SetupAccountsPanel() {
      super(new GridBagLayout());

      // When this is false the currency row is never added, so the base currency stays the table's
      // default base type.
      boolean multiCurrency = mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled();

      currencyTable =
        CurrencyUtil.createDefaultTable(
                        newWrapper.getBook(),
                        mdGUI.getStr("default_currency"));

      // The selected index N picks both new_file_descN and new_file_contentsN, so each entry needs
      // both resource strings.
      String[] fileTypes = {mdGUI.getStr("new_file_type0"), mdGUI.getStr("new_file_type1")};
      fileTypeChoice = new JComboBox(fileTypes);
      fileTypeChoice.setSelectedIndex(0);
      fileTypeChoice.addItemListener(
        new ItemListener() {
          // Fires for both deselect and select; fileTypeSelected only rewrites text, so the double
          // call is harmless.
          public void itemStateChanged(ItemEvent e) {
            fileTypeSelected();
          }
        });

      fileDescriptionArea = new JTextArea(mdGUI.getStr("new_file_desc0"));
      fileDescriptionArea.setEditable(false);
      fileDescriptionArea.setBorder(null);
      fileDescriptionArea.setOpaque(false);
      fileDescriptionArea.setLineWrap(true);
      fileDescriptionArea.setWrapStyleWord(true);

      // Uses a wrapping, read-only text area so long load errors wrap inside the two columns it
      // spans.
      errorLabel = new JTextArea("");
      errorLabel.setEditable(false);
      errorLabel.setBorder(null);
      errorLabel.setOpaque(false);
      errorLabel.setLineWrap(true);
      errorLabel.setWrapStyleWord(true);

      currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
      currencyTypeChoice = new JComboBox(currencyModel);
      // Starts on the table's base type, so storeValues gets that type when the user changes
      // nothing.
      currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());

      editCurrencyButton =
        new JButton(new MDAction(mdGUI, "edit...") {
          public void actionPerformed(ActionEvent evt) {
            EditCurrencyWindow ecw =
              new EditCurrencyWindow(
                    null,
                    currencyTable,
                    mdGUI.getResources(),
                    mdGUI.getMain(),
                    mdGUI);
            ecw.setVisible(true);
            // Runs right after setVisible returns, so the combo box picks up currencies added or
            // changed in the edit window.
            currencyModel.resynchronize();
          }
        });

      setBorder(new EmptyBorder(10, 10, 10, 10));
      // Row counter; every row below the currency row moves up by one when multi-currency is off.
      int currentY = 0;

      JLabel firstLabel = new JLabel(mdGUI.getStr("new_file_header"), JLabel.CENTER);
      add(firstLabel, GridC.getc(0, currentY++).colspan(3).center());
      add(Box.createVerticalStrut(10), GridC.getc(0, currentY++));

      if (multiCurrency) {
        add(new JLabel(mdGUI.getStr("new_file_currency") + ":"), GridC.getc(0, currentY).label());
        add(currencyTypeChoice, GridC.getc(1, currentY).field());
        add(editCurrencyButton, GridC.getc(2, currentY++).insets(0, 12, 0, 0));
      }
      add(
        new JLabel(mdGUI.getStr("new_file_type") + ":"), GridC.getc(0, currentY).label());
      add(fileTypeChoice, GridC.getc(1, currentY++).field());
      add(Box.createVerticalStrut(10), GridC.getc(1, currentY++).colspan(2));
      add(
        fileDescriptionArea, GridC.getc(1, currentY++).field().colspan(2));
      // This strut and the last one both have wy(1f), so they share the spare height above and
      // below the error area.
      add(Box.createVerticalStrut(10), GridC.getc(0, currentY++).wy(1f));
      add(errorLabel, GridC.getc(1, currentY++).field().colspan(2));
      add(Box.createVerticalStrut(10), GridC.getc(0, currentY++).wy(1f));
      fileDescriptionArea.setFont(firstLabel.getFont());
      // Fills the description for the initial index 0.
      fileTypeSelected();
    }

    private void fileTypeSelected() {

      int selectedType = fileTypeChoice.getSelectedIndex();
      // An index of -1 means nothing is selected; skipping it avoids looking up new_file_desc-1.
      if (selectedType < 0) return;
      fileDescriptionArea.setText(mdGUI.getStr("new_file_desc" + selectedType));
    }

    public void activated(Wizard wiz) {
      wiz.setNextButtonEnabled(true);
    }

    /** Validates the inputs, and returns the next WizardPane */
    public WizardPane storeValues() {

      // When the currency row is hidden, the combo box still holds the preselected base type, so
      // this is the table's default base.
      CurrencyType baseCurrency = (CurrencyType) currencyTypeChoice.getSelectedItem();
      String fileType = mdGUI.getStr("new_file_contents" + fileTypeChoice.getSelectedIndex());
      // Maps the resource path to the localized strings tree, e.g.
      // "/com/pelnovia/apps/md/view/resources/x" becomes "/localized/strings/x".
      fileType = fileType.replace("/com/pelnovia/apps/md/view/resources/", "/localized/strings/");
      // Must run before readAccountsFromTable, which is passed currencyTable.getBaseType().
      currencyTable.setBaseType(baseCurrency);

      StreamTable accountsTable = new StreamTable();

      UserPreferences preferences = UserPreferences.getInstance();
      Resources resources = preferences.getResources();

      // Keeps the wrapper from the first panel, whose book the currency table belongs to. It is
      // already loaded, so this load returns at once.
      try {
        newWrapper.doInitialLoad(mdGUI.getMain());
      } catch (Exception e) {
        e.printStackTrace();
        errorLabel.setText(mdGUI.getStr("error")+": "+e.getLocalizedMessage());
        return null;
      }

      AccountBook book = newWrapper.getBook();
      // Marked unfinished while accounts are added and saved; the finally block marks it finished
      // again even when reading the template fails.
      book.setFinishedInitialLoad(false);
      try {
        // Absolute classpath path, resolved through the Resources class after the rewrite above.
        InputStream in = resources.getClass().getResourceAsStream(fileType);
        accountsTable.readFrom(in);

        // The template holds a root table whose sub_accounts vector lists the accounts to create
        // under the book's root account.
        StreamTable rootTable = (StreamTable) accountsTable.get("root");
        AccountUtil.readAccountsFromTable(
            book,
            resources,
            currencyTable,
            book.getRootAccount(),
            (StreamVector) rootTable.get("sub_accounts"),
            currencyTable.getBaseType());
        // The root account takes the book's name.
        book.getRootAccount().setAccountName(book.getName());
        book.saveTrunkFile();
        book.setFinishedInitialLoad(true);

      } catch (Exception e) {
        // A failure here is only printed; the code below still closes the wizard and makes the
        // book current.
        e.printStackTrace(System.err);

      } finally {
        newWrapper.getBook().setFinishedInitialLoad(true);
      }

      // close the wizard
      if (wizard.goAway()) {
        // and set the new book as the current one
        mdGUI.getMain().setCurrentBook(newWrapper);
      }
      // A non-null return means success. The book becomes current only if goAway reports that the
      // wizard closed.
      return this;
    }

    public void goneAway() {}

    public JComponent getPanel() {
      return this;
    }

    public boolean isLastPane() {
      // Ends the sequence; this pane's storeValues closes the wizard itself.
      return true;
    }

  }
  }
