/*
 * Collects the options for importing a QIF file and hands them to QIFDataReader. The options are
 * the file path, an existing or new target account, the file source, the date format, the decimal
 * character, the currency and an accounts-only flag. The constructor builds the controls, restores
 * earlier choices from preferences and from the root account's "gui_last_qif_acct_id", and then
 * attaches listeners. Pressing OK leads through buttonPressed to doImport, which saves the
 * choices, reads the file, closes the dialog and passes each updated account on for
 * downloaded-transaction processing. When no root account is supplied, a new one is built here and
 * made current only when the import runs.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.io.QIFDataReader;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class ImportWindow extends SecondaryDialog implements ActionListener, ItemListener, OKButtonListener {
  private JComboBox currencyTypeChoice;
  
  private JTextField fileNameField;
  
  private JButton chooseFileButton;
  
  private CurrencyTable currencyTable;
  
  private JRadioButton newAccountBox;
  
  private JRadioButton existingAccountBox;
  
  private JRadioButton fromDownloadBox;
  
  private JRadioButton fromAppBox;
  
  private JCheckBox accountsOnlyCheckbox;
  
  private AccountListModel accountModel;
  
  private JComboBox existingAccountChoice;
  
  private JComboBox dateFormatChoice;
  
  private JComboBox decCharChoice;
  
  private OKButtonPanel okButtonPanel;
  
  private RootAccount rootAccount;
  
  private Frame parentFrame;
  
  /**
   * True only when the constructor created the root account itself; doImport must then make it the
   * current account and apply the chosen currency to its whole tree.
   */
  private boolean isNewAccountSet;
  
  private CurrencyModel currencyModel;
  
  /**
   * Maps the date-format combo index to the format code passed to QIFDataReader; for example,
   * index 1 (DDMMYY) gives code 2.
   */
  private byte[] formatChoices;
  
  /**
   * Set true only after readTransactions and getUpdatedAccounts finish without throwing; Cancel
   * clears it.
   */
  private boolean importSuccesful;
  
  public ImportWindow(Frame parent, RootAccount rootAcct, PelnoviaGUI mdGUI) {
    super(mdGUI, parent, mdGUI.getStr("import_qif_header"));
    this.isNewAccountSet = false;
    this.formatChoices = new byte[] { 1, 2, 3 };
    this.parentFrame = parent;
    // A null root gets a fresh default currency table and root account; the table is read back
    // from the root afterwards so both paths use the same table.
    if (rootAcct == null) {
      this.currencyTable = CurrencyTable.createDefaultTable(mdGUI.getStr("default_currency"));
      rootAcct = new RootAccount(this.currencyTable.getBaseType(), this.currencyTable);
      this.isNewAccountSet = true;
    } 
    this.rootAccount = rootAcct;
    this.currencyTable = rootAcct.getCurrencyTable();
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    GridBagLayout gridbag = new GridBagLayout();
    JPanel mainPanel = new JPanel(gridbag);
    mainPanel.setBorder(new EmptyBorder(20, 20, 10, 20));
    getContentPane().add(mainPanel);
    this.accountModel = new AccountListModel(rootAcct);
    this.accountModel.setShowBankAccounts(true);
    this.accountModel.setShowCreditCardAccounts(true);
    this.accountModel.setShowInvestAccounts(true);
    this.accountModel.setShowAssetAccounts(true);
    this.accountModel.setShowLiabilityAccounts(true);
    this.accountModel.setShowLoanAccounts(true);
    this.existingAccountChoice = new JComboBox<>(this.accountModel);
    try {
      // On an empty model setSelectedIndex throws, and the empty catch leaves the combo
      // unselected; a stored account ID is reselected only if it resolves to an account the model
      // lets the user choose.
      this.existingAccountChoice.setSelectedIndex(0);
      int selAcctID = rootAcct.getIntParameter("gui_last_qif_acct_id", -1);
      if (selAcctID >= 0) {
        Account selAcct = rootAcct.getAccountById(selAcctID);
        if (this.accountModel.isAccountChoosable(selAcct))
          this.existingAccountChoice.setSelectedItem(selAcct); 
      } 
    } catch (Exception e) {}
    String[] formatChoices = { "MMDDYY", "DDMMYY", "YYMMDD" };
    this.dateFormatChoice = new JComboBox<>(formatChoices);
    // Index 0 is the period and index 1 the comma; doImport maps the index back the same way.
    String[] decCharChoices = { " .", " ," };
    this.decCharChoice = new JComboBox<>(decCharChoices);
    char dec = mdGUI.getPreferences().getDecimalChar();
    this.newAccountBox = new JRadioButton(mdGUI.getStr("new_account"), true);
    this.existingAccountBox = new JRadioButton(mdGUI.getStr("existing_account") + ": ", false);
    if (this.accountModel.getSize() <= 0)
      this.existingAccountBox.setEnabled(false); 
    ButtonGroup accountButtonGroup = new ButtonGroup();
    accountButtonGroup.add(this.newAccountBox);
    accountButtonGroup.add(this.existingAccountBox);
    // This overrides the initial true given to newAccountBox, so existing account is the default;
    // the check after layout switches back when the list is empty.
    this.existingAccountBox.setSelected(true);
    this.chooseFileButton = new JButton(mdGUI.getStr("choose_file"));
    this.fileNameField = new JTextField(25);
    this.currencyModel = new CurrencyModel(this.currencyTable);
    this.currencyTypeChoice = new JComboBox<>(this.currencyModel);
    this.currencyTypeChoice.setSelectedItem(this.currencyTable.getBaseType());
    this.fromDownloadBox = new JRadioButton(mdGUI.getStr("import_from_download"));
    this.fromAppBox = new JRadioButton(mdGUI.getStr("import_from_program"));
    ButtonGroup fromBG = new ButtonGroup();
    fromBG.add(this.fromDownloadBox);
    fromBG.add(this.fromAppBox);
    this.fromDownloadBox.setSelected(true);
    this.accountsOnlyCheckbox = new JCheckBox(mdGUI.getStr("import_accts_only"), false);
    this.okButtonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL);
    try {
      // With no stored index, the user's own decimal char picks the default: '.' gives 0 and
      // anything else gives 1. A stored currency ID not found in the table leaves the base type
      // selected.
      this.decCharChoice.setSelectedIndex(mdGUI.getPreferences().getIntSetting("gui.import_dec_idx", (dec == '.') ? 0 : 1));
      this.dateFormatChoice.setSelectedIndex(mdGUI.getPreferences().getIntSetting("gui.import_dt_fmt_idx", 0));
      String currStr = mdGUI.getPreferences().getSetting("gui.import_curr_id", this.currencyTable.getBaseType().getIDString());
      CurrencyType curr = this.currencyTable.getCurrencyByIDString(currStr);
      if (curr != null)
        this.currencyTypeChoice.setSelectedItem(curr); 
    } catch (Exception e) {
      System.err.println("Error setting date, decimal char or currency: " + e);
      e.printStackTrace(System.err);
    } 
    // y is the grid row; each y++ moves the following components to a new row.
    int y = 0;
    mainPanel.add(new JLabel(mdGUI.getStr("from_qif_file") + ": "), GridC.getc(0, y).label());
    mainPanel.add(this.fileNameField, GridC.getc(1, y).field());
    mainPanel.add(this.chooseFileButton, GridC.getc(2, y++).field().wx(0.0F));
    mainPanel.add(Box.createVerticalStrut(10), GridC.getc(1, y++));
    mainPanel.add(new JLabel(mdGUI.getStr("import_into_acct") + ": "), GridC.getc(0, y).label());
    JPanel tmpPanel = new JPanel(gridbag);
    tmpPanel.add(this.existingAccountBox, GridC.getc(0, 0).field().wx(0.0F));
    tmpPanel.add(this.existingAccountChoice, GridC.getc(1, 0).field().wx(0.0F));
    tmpPanel.add(Box.createHorizontalStrut(0), GridC.getc(2, 0).wx(1.0F));
    mainPanel.add(tmpPanel, GridC.getc(1, y++).field().colspan(2));
    mainPanel.add(this.newAccountBox, GridC.getc(1, y++).field().colspan(2).fillnone().west());
    mainPanel.add(Box.createVerticalStrut(10), GridC.getc(1, y++));
    mainPanel.add(new JLabel(mdGUI.getStr("qif_file_source") + ": "), GridC.getc(0, y).label());
    mainPanel.add(this.fromDownloadBox, GridC.getc(1, y++).field().colspan(2).fillnone().west());
    mainPanel.add(this.fromAppBox, GridC.getc(1, y++).field().colspan(2).fillnone().west());
    mainPanel.add(Box.createVerticalStrut(10), GridC.getc(1, y++));
    mainPanel.add(new JLabel(mdGUI.getStr("qif_datefmt") + ": "), GridC.getc(0, y).label());
    mainPanel.add(this.dateFormatChoice, GridC.getc(1, y++).field());
    mainPanel.add(new JLabel(mdGUI.getStr("decimal_char") + ": "), GridC.getc(0, y).label());
    mainPanel.add(this.decCharChoice, GridC.getc(1, y++).field());
    // The currency row appears only with multi-currency enabled, but doImport still reads
    // currencyTypeChoice, so its restored or base value is used either way.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      mainPanel.add(new JLabel(mdGUI.getStr("currency_type") + ": "), GridC.getc(0, y).label());
      mainPanel.add(this.currencyTypeChoice, GridC.getc(1, y++).field());
    } 
    mainPanel.add(this.accountsOnlyCheckbox, GridC.getc(1, y++).field().colspan(2).fillnone().west());
    mainPanel.add(Box.createVerticalStrut(16), GridC.getc(0, y++).wy(1.0F));
    mainPanel.add(this.okButtonPanel, GridC.getc(0, y++).wx(1.0F).colspan(3).fillx());
    try {
      pack();
    } catch (Exception e) {}
    Dimension prefSz = getPreferredSize();
    AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height, parent);
    try {
      int defaultIdx = 0;
      // The date format is set again from "gen.import_dt_fmt_idx", the key doImport saves,
      // replacing the earlier value. When nothing is stored, a country of "us" in any case gives
      // MMDDYY (0), and any other country, including a null or empty one, gives DDMMYY (1).
      String country = prefs.getLocale().getCountry();
      if (country == null)
        country = ""; 
      if (!country.equalsIgnoreCase("us"))
        defaultIdx = 1; 
      this.dateFormatChoice.setSelectedIndex(prefs.getIntSetting("gen.import_dt_fmt_idx", defaultIdx));
    } catch (Exception exception) {}
    // With no accounts to import into, the dialog falls back to a new account and the program
    // source.
    if (this.existingAccountChoice.getItemCount() <= 0) {
      this.newAccountBox.setSelected(true);
      this.fromAppBox.setSelected(true);
    } 
    // Listeners are attached only after the initial selections, and setNewExistingSelection then
    // syncs the account combo's enabled state once.
    this.chooseFileButton.addActionListener(this);
    this.newAccountBox.addItemListener(this);
    this.existingAccountBox.addItemListener(this);
    setNewExistingSelection();
  }
  
  /**
   * Opens a modal load dialog filtered to names ending in ".QIF" in any case. It starts in
   * "gen.import_dir", else "gen.data_dir", else user.home. It returns true and remembers the
   * directory only when both file and directory come back non-null; a cancelled dialog returns
   * false and leaves the field unchanged.
   */
  public boolean chooseFile() {
    FileDialog fwin = new FileDialog(this.parentFrame, this.mdGUI.getStr("choose_qif_file_title"), FileDialog.LOAD);
    fwin.setFilenameFilter(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            if (name == null)
              return false; 
            name = name.toUpperCase().trim();
            return name.endsWith(".QIF");
          }
        });
    String defaultDir = this.prefs.getSetting("gen.import_dir", this.prefs.getSetting("gen.data_dir", System.getProperty("user.home", null)));
    if (defaultDir != null)
      fwin.setDirectory(defaultDir); 
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (fileName != null && dirName != null) {
      this.fileNameField.setText(dirName + fileName);
      this.prefs.setSetting("gen.import_dir", dirName);
      return true;
    } 
    return false;
  }
  
  public void setFile(String newFile) {
    this.fileNameField.setText(newFile);
  }
  
  /**
   * Selects the account only if the model can show it; otherwise the current selection and radio
   * buttons stay as they are.
   */
  public void setAccount(Account acct) {
    if (this.accountModel.isAccountViewable(acct)) {
      this.existingAccountChoice.setSelectedItem(acct);
      this.existingAccountBox.setSelected(true);
    } 
  }
  
  /**
   * The account combo is usable only while the existing-account radio is selected.
   */
  private void setNewExistingSelection() {
    this.existingAccountChoice.setEnabled(this.existingAccountBox.isSelected());
  }
  
  public void itemStateChanged(ItemEvent evt) {
    Object src = evt.getSource();
    if (src == this.newAccountBox || src == this.existingAccountBox)
      setNewExistingSelection(); 
  }
  
  @Override
  public void goneAway() {
    // Forwards closing to the account model so it can release what it holds on the root account.
    this.accountModel.goneAway();
  }
  
  /**
   * Runs the import. The OK button, GUI refresh and balance recalculation are all suspended during
   * the read, and the finally block restores all three even on an early return or an exception.
   */
  private void doImport() {
    Account[] updatedAccounts = null;
    try {
      this.okButtonPanel.getOKButton().setEnabled(false);
      this.mdGUI.setSuspendRefresh(true);
      this.rootAccount.setRecalcBalances(false);
      int dateFormatIdx = this.dateFormatChoice.getSelectedIndex();
      // A missing selection (-1) or an out-of-range index falls back to 0, MMDDYY.
      if (dateFormatIdx < 0 || dateFormatIdx >= this.formatChoices.length)
        dateFormatIdx = 0; 
      byte dateFormat = this.formatChoices[dateFormatIdx];
      // Choices are saved before the file is checked, so they persist even when the import fails.
      this.prefs.setSetting("gen.import_dt_fmt_idx", dateFormatIdx);
      CurrencyType curr = (CurrencyType)this.currencyTypeChoice.getSelectedItem();
      if (curr != null)
        this.prefs.setSetting("gui.import_curr_id", curr.getIDString()); 
      this.prefs.setSetting("gui.import_dec_idx", this.decCharChoice.getSelectedIndex());
      char dec = (this.decCharChoice.getSelectedIndex() == 0) ? '.' : ',';
      File f = new File(this.fileNameField.getText().trim());
      // This return skips goAway, so the dialog stays open for the user to correct the path.
      if (!f.exists() || !f.canRead()) {
        this.mdGUI.showErrorMessage(this.mdGUI.getStr("unable_to_read_file") + ": " + this.fileNameField.getText());
        return;
      } 
      // A new root must be accepted as the current account first; if it is refused, the dialog
      // stays open. The chosen currency then becomes the table's base type and every account in
      // the tree.
      if (this.isNewAccountSet) {
        if (!this.mdGUI.getMain().setCurrentAccount(this.rootAccount))
          return; 
        if (curr != null) {
          System.err.println("Setting base type to: " + curr);
          this.rootAccount.getCurrencyTable().setBaseType(curr);
          setRecursiveCurrType(this.rootAccount, curr);
        } 
      } 
      // Download source gives mode 1 and program source gives mode 0.
      byte importMode = this.fromDownloadBox.isSelected() ? (byte)1 : (byte)0;
      QIFDataReader qifReader = null;
      if (this.existingAccountBox.isSelected()) {
        Account selAcct = (Account)this.existingAccountChoice.getSelectedItem();
        // Stores the target's account number under the key the constructor reads to preselect it
        // next time.
        this.rootAccount.setPreference("gui_last_qif_acct_id", selAcct.getAccountNum());
        qifReader = new QIFDataReader(this.rootAccount, f, this.mdGUI, dec, curr, selAcct, importMode, this.accountsOnlyCheckbox.isSelected(), dateFormat, this.mdGUI.getResources());
      } else {
        qifReader = new QIFDataReader(this.rootAccount, f, this.mdGUI, dec, curr, importMode, this.accountsOnlyCheckbox.isSelected(), dateFormat, this.mdGUI.getResources());
      } 
      // The reader gets the existing commission account's full name or, if none exists, the
      // localized default name.
      Account commissionAcct = this.rootAccount.getInvstCommissionAcct();
      if (commissionAcct == null) {
        qifReader.setCommissionAcctStr(this.mdGUI.getStr("sec_commission"));
      } else {
        qifReader.setCommissionAcctStr(commissionAcct.getFullAccountName());
      } 
      qifReader.readTransactions(this.mdGUI.getMain());
      updatedAccounts = qifReader.getUpdatedAccounts();
      this.importSuccesful = true;
    } catch (Exception e) {
      this.mdGUI.showErrorMessage(this.mdGUI.getStr("qif_import_error") + ": " + e);
      if (Main.DEBUG) {
        System.err.println("QIF Import error: " + e);
        e.printStackTrace(System.err);
      } 
    } finally {
      this.okButtonPanel.getOKButton().setEnabled(true);
      this.mdGUI.setSuspendRefresh(false);
      this.rootAccount.setRecalcBalances(true);
    } 
    // The dialog closes after both success and a caught exception; afterwards the root is selected
    // if no main frame is open, and each updated account is told about new transactions and given
    // to the online manager.
    goAway();
    if (this.mdGUI.getMainFrameCount() <= 0)
      this.mdGUI.selectAccount(this.rootAccount); 
    if (updatedAccounts != null && updatedAccounts.length > 0)
      for (int i = 0; i < updatedAccounts.length; i++) {
        updatedAccounts[i].downloadedTxnsUpdated();
        this.mdGUI.getOnlineManager().processDownloadedTxns(updatedAccounts[i]);
      }  
  }
  
  /**
   * Walks the tree depth-first, setting the currency on acct and then on each sub-account from the
   * last index down; a failure on one account is ignored and the walk continues.
   */
  private void setRecursiveCurrType(Account acct, CurrencyType curr) {
    if (acct == null || curr == null)
      return; 
    try {
      acct.setCurrencyType(curr);
    } catch (Exception exception) {}
    for (int i = acct.getSubAccountCount() - 1; i >= 0; i--)
      setRecursiveCurrType(acct.getSubAccount(i), curr); 
  }
  
  /**
   * OK runs the import, Cancel closes the dialog; other codes are ignored.
   */
  public void buttonPressed(int answerCode) {
    if (answerCode == OKButtonPanel.ANSWER_OK) {
      doImport();
    } else if (answerCode == OKButtonPanel.ANSWER_CANCEL) {
      goAway();
      this.importSuccesful = false;
    } 
  }
  
  /**
   * Meaningful after the dialog closes: true only if the last OK run completed the read.
   */
  public boolean importSuccesful() {
    return this.importSuccesful;
  }
  
  public void actionPerformed(ActionEvent evt) {
    // Only the choose-file button is registered here; the boolean result of chooseFile is ignored.
    if (evt.getSource() == this.chooseFileButton)
      chooseFile(); 
  }
}
