/*
 * A Swing panel for creating or editing one security holding inside an investment account. The
 * constructor builds the widgets, adds each one as a LabeledField to the inherited fields list,
 * and then calls setSecurity to fill them from the account. Whenever the security type changes,
 * securityTypeSelected shows only the rows that type uses and rebuilds the subtype list.
 * actionPerformed routes events from the type combo, the bond-type combo and two buttons.
 * saveEdits copies every widget back into the account and registers it with its parent, and
 * goneAway passes the close notice on to the security list model.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.EditSecuritySubtypes;
import com.pelnovia.apps.md.controller.SecuritySubTypeManager;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CompoundingType;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SecurityType;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListResult;
import com.pelnovia.apps.md.view.resources.DisplayableChoice;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The panel is its own ActionListener for typeChoice, bondType, newSecurityButton and
 * _editSubTypeButton, and actionPerformed tells them apart by event source; account, invAcct and
 * rootAccount are set again by each setSecurity call.
 */
public class SecurityAccountInfoPanel extends AccountInfoPanel implements ActionListener {
  
  private SecurityAccount account;
  /**
   * The account's parent, cast to InvestmentAccount, so the parent of any account passed in must
   * be one; its currency type is used for the dividend, face value and strike price fields.
   */
  private InvestmentAccount invAcct;
  private RootAccount rootAccount;
  /**
   * Holds a subtype list for each security type; it is loaded from preferences in the constructor
   * and written back after the user edits the subtypes.
   */
  private final SecuritySubTypeManager _subTypesManager = new SecuritySubTypeManager();

  /**
   * otherChar is always the other of ',' and '.', so a decimal char of ',' gives '.', and any
   * other decimal char gives ','.
   */
  private char decimalChar;
  private char otherChar;
  private JRateField optionPriceField;
  private JCurrencyField dividendField;

  /**
   * Lists the currency table's entries through the filter built in the constructor, and is told in
   * goneAway when the panel closes.
   */
  private CurrencyModel securityListModel;
  private JComboBox securityChoice;
  private JButton newSecurityButton;

  private JComboBox typeChoice;
  private JComboBox _subTypeChoice;
  private JComboBox exchangeChoice;
  private JComboBox bondType;
  private JCurrencyField faceValue;
  private JDateField maturityDate;

  private JRateField aprField;
  private JComboBox numYearsChoice;
  private JComboBox compoundingFrequencyChoice;

  private JCurrencyField strikePriceField;

  private JRadioButton callButton;
  private JRadioButton putButton;

  private JComboBox monthChoice;

  private JRadioButton avgCostButton;
  private JRadioButton lotMatchButton;

  private JTextField brokerField;
  private JTextField phoneField;

  private JTextArea commentsField;

  /**
   * These LabeledField references are kept so that securityTypeSelected can show or hide whole
   * rows.
   */
  private LabeledField divEntry;
  private LabeledField aprEntry;
  private LabeledField numYearEntry;
  private LabeledField compFreqEntry;
  private LabeledField faceValEntry;
  private LabeledField maturityDateEntry;
  private LabeledField bondTypeEntry;
  private LabeledField optionEntry;
  private LabeledField optionPriceEntry;
  private LabeledField strikePriceEntry;
  private LabeledField optionMonthEntry;
  private JButton _editSubTypeButton;

  /**
   * Wraps a SecurityType for display; setSecurity selects a newly built instance, so the combo
   * only finds the match if DisplayableChoice equality compares the wrapped value.
   */
  private class SecTypeChoice extends DisplayableChoice<SecurityType> {

    public SecTypeChoice(MDResourceProvider resources, SecurityType type) {
      super(resources, type);
    }

  }

  private class CompTypeChoice extends DisplayableChoice<CompoundingType> {

    public CompTypeChoice(MDResourceProvider resources, CompoundingType type) {
      super(resources, type);
    }

  }

  public SecurityAccountInfoPanel(SecurityAccount accountToEdit, PelnoviaGUI mdGUI) {
    super(mdGUI, accountToEdit);
    decimalChar = mdGUI.getMain().getPreferences().getDecimalChar();
    otherChar = (decimalChar == ',') ? '.' : ',';
    UserPreferences prefs = mdGUI.getPreferences();

    account = accountToEdit;
    invAcct = (InvestmentAccount) account.getParentAccount();
    rootAccount = accountToEdit.getRootAccount();

    // only offer securities not already held by another account in this investment account
    CurrencySearch currFilter = new CurrencySearch() {
      // Accepts only security-type currencies; with no parent, every security passes, otherwise
      // one is rejected when any sibling account other than the one being edited already uses it,
      // so the edited account's own security stays in the list.
      public boolean matches(CurrencyType curr) {
	if (curr.getCurrencyType() != CurrencyType.CURRTYPE_SECURITY)
	  return false;
	Account iacct = invAcct;
	if (iacct == null)
	  return true;
	// Example: if the parent holds accounts for securities X and Y and the panel edits the X
	// account, Y is filtered out and X stays selectable.
	for (int i = iacct.getSubAccountCount() - 1; i >= 0; i--) {
	  Account subAcct = iacct.getSubAccount(i);
	  if (subAcct != account && subAcct.getCurrencyType() == curr)
	    return false;
	}
	return true;
      }
    };
    securityListModel = new CurrencyModel(rootAccount.getCurrencyTable(),
					  currFilter);
    securityChoice = new JComboBox(securityListModel);
    newSecurityButton = new JButton(mdGUI.getStr("new_sec_win"));
    brokerField = new JTextField("", 20);
    phoneField = new JTextField("", 20);
    commentsField = new JTextArea(3, 20);

    typeChoice = new JComboBox();
    typeChoice.addItem(new SecTypeChoice(mdGUI, SecurityType.STOCK));
    typeChoice.addItem(new SecTypeChoice(mdGUI, SecurityType.MUTUAL));
    typeChoice.addItem(new SecTypeChoice(mdGUI, SecurityType.CD));
    typeChoice.addItem(new SecTypeChoice(mdGUI, SecurityType.BOND));
    typeChoice.addItem(new SecTypeChoice(mdGUI, SecurityType.OPTION));
    typeChoice.addItem(new SecTypeChoice(mdGUI, SecurityType.OTHER));
    // The listener is attached after the six items are added but before setSecurity, so the
    // selection made there also triggers actionPerformed.
    typeChoice.addActionListener(this);
    _subTypeChoice = new JComboBox();

    // Must run before setSecurity, because setupSubtypeChoiceFromType reads these lists.
    _subTypesManager.load(mdGUI, mdGUI.getPreferences());
    
    setLayout(new GridBagLayout());

    avgCostButton = new JRadioButton(mdGUI.getStr("avg_cost"), true);
    lotMatchButton = new JRadioButton(mdGUI.getStr("lot_match"));
    ButtonGroup costBasisButtons = new ButtonGroup();
    costBasisButtons.add(avgCostButton);
    costBasisButtons.add(lotMatchButton);
    JPanel costBasisPanel = new JPanel(new GridBagLayout());
    costBasisPanel.add(avgCostButton, GridC.getc(0, 0));
    costBasisPanel.add(lotMatchButton, GridC.getc(1, 0));
    // The strut in column 2 takes all spare width, which keeps both radio buttons packed to the
    // left.
    costBasisPanel.add(Box.createHorizontalStrut(1), GridC.getc(2, 0).wx(1));

    dividendField = new JCurrencyField(invAcct.getCurrencyType(),
			    rootAccount.getCurrencyTable(), decimalChar, otherChar);
    dividendField.setAllowQuickDecimal(true);
    dividendField.updatePreferences(prefs);
    exchangeChoice = new JComboBox(new String[] { mdGUI.getStr("nyse"),
	mdGUI.getStr("nasdaq"), mdGUI.getStr("amex"), mdGUI.getStr("otc") });
    faceValue = new JCurrencyField(invAcct.getCurrencyType(),
			    rootAccount.getCurrencyTable(), decimalChar, otherChar);
    faceValue.setAllowQuickDecimal(true);
    faceValue.updatePreferences(prefs);
    maturityDate = new JDateField(prefs.getShortDateFormatter());
    bondType = new JComboBox(new String[] { mdGUI.getStr("gov_bond"),
	mdGUI.getStr("mun_bond"), mdGUI.getStr("corp_bond"),
	mdGUI.getStr("zero_bond")
    });

    aprField = new JRateField(decimalChar);
    // Index 0 means half a year and index i means i years, for 51 entries; the account stores the
    // index itself, so a stored 0 shows "0.5" and a stored 5 shows "5".
    numYearsChoice = new JComboBox();
    numYearsChoice.addItem("0.5");
    for (int i = 1; i <= 50; i++)
      numYearsChoice.addItem(String.valueOf(i));
    Vector<CompTypeChoice> compChoiceList = new Vector<CompTypeChoice>();
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.DAILY));
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.WEEKLY));
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.MONTHLY));
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.QUARTERLY));
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.ANNUALLY));
    compoundingFrequencyChoice = new JComboBox(compChoiceList);

    JPanel optionPanel = new JPanel(new GridBagLayout());
    optionPanel.add(callButton = new JRadioButton(mdGUI.getStr("call"), true),
		    GridC.getc(0, 0));
    optionPanel.add(putButton = new JRadioButton(mdGUI.getStr("put")),
		    GridC.getc(1, 0));
    optionPanel.add(Box.createHorizontalStrut(1), GridC.getc(2, 0).wx(1));
    ButtonGroup optionButtons = new ButtonGroup();
    optionButtons.add(callButton);
    optionButtons.add(putButton);
    optionPriceField = new JRateField(decimalChar);
    strikePriceField = new JCurrencyField(invAcct.getCurrencyType(),
					  rootAccount.getCurrencyTable(), decimalChar,
					  otherChar);
    strikePriceField.setAllowQuickDecimal(true);
    strikePriceField.updatePreferences(prefs);
    monthChoice = new JComboBox(new String[] { mdGUI.getStr("january"),
	mdGUI.getStr("february"), mdGUI.getStr("march"),
	mdGUI.getStr("april"), mdGUI.getStr("may"), mdGUI.getStr("june"),
	mdGUI.getStr("july"), mdGUI.getStr("august"), mdGUI.getStr("september"),
	mdGUI.getStr("october"), mdGUI.getStr("november"), mdGUI.getStr("december")
    });

    JPanel secP = new JPanel(new GridBagLayout());
    // The security combo takes the spare width, and the button keeps its natural size with 4
    // pixels of space on its left.
    secP.add(securityChoice, GridC.getc(0, 0).wx(1).fillx().insets(0, 0, 0, 4));
    secP.add(newSecurityButton, GridC.getc(1, 0));
    LabeledField lf;
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec"), secP));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec_broker"),
				brokerField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec_phone"),
			   phoneField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "cost_basis"),
			   costBasisPanel));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec_type"),
			   typeChoice));
    // Records the list position of the subtype row so that the edit button can later be put in
    // column 2 of the same grid row.
    int secSubTypeIndex = fields.size();
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec_subtype"),
			   _subTypeChoice));
    fields.add(divEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "dividend"),
			   dividendField));
    fields.add(bondTypeEntry = new LabeledField(
	UiUtil.getLabelText(mdGUI, "bond_type"), bondType));
    fields.add(faceValEntry = new LabeledField(
	UiUtil.getLabelText(mdGUI, "face_value"), faceValue));
    fields.add(maturityDateEntry = new LabeledField(
	UiUtil.getLabelText(mdGUI, "maturity_date"), maturityDate));
    fields.add(aprEntry = new LabeledField(
	UiUtil.getLabelText(mdGUI, "cd_apr"), aprField));
    fields.add(compFreqEntry = new LabeledField(
	UiUtil.getLabelText(mdGUI, "compounding"), compoundingFrequencyChoice));
    fields.add(numYearEntry = new LabeledField(
	UiUtil.getLabelText(mdGUI, "num_years"), numYearsChoice));
    // The call/put row has no label.
    fields.add(optionEntry = new LabeledField(null, optionPanel));
    fields.add(optionPriceEntry = new LabeledField(
	UiUtil.getLabelText(mdGUI, "option_price"), optionPriceField));
    fields
	.add(strikePriceEntry = new LabeledField(
	    UiUtil.getLabelText(mdGUI, "strike_price"), strikePriceField));
    fields.add(optionMonthEntry = new LabeledField(
	UiUtil.getLabelText(mdGUI, "ex_month"), monthChoice));
    fields.add(lf = new LabeledField(UiUtil
	.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField)));
    // Lets the comments row grow vertically.
    lf.fillHeight = true;

    reloadFields();

    _editSubTypeButton = new JButton(
	    mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/right_triangle.png"));
    // Placed by its own GridC constraint after reloadFields, in the row recorded in
    // secSubTypeIndex.
    add(_editSubTypeButton, GridC.getc(2, secSubTypeIndex).field());

    newSecurityButton.addActionListener(this);
    _editSubTypeButton.addActionListener(this);
    // Registered before setSecurity, so loading an account whose bond type is index 3 already
    // zeroes and locks the APR field.
    bondType.addActionListener(this);
    // Runs last, after every widget and listener exists, to fill the panel from the account.
    setSecurity(accountToEdit);
  }

  /**
   * Points the panel at secAcct and loads every widget from it, including those for types other
   * than the current one. It ends by applying the visibility rules for the account's type.
   */
  public void setSecurity(SecurityAccount secAcct) {
    account = secAcct;
    invAcct = (InvestmentAccount) secAcct.getParentAccount();
    rootAccount = secAcct.getRootAccount();
    CurrencyType security = secAcct.getCurrencyType();
    if (security != null) {
      System.err.println("Setting selected securitycurr: "+security);
      securityChoice.setSelectedItem(security);
    }

    // A negative account number marks a new account, and only then can the security be changed or
    // a new one created.
    boolean isNewAcct = secAcct.getAccountNum() < 0;
    securityChoice.setEnabled(isNewAcct);
    newSecurityButton.setVisible(isNewAcct);

    aprField.setValue(secAcct.getAPR());
    int numYears = secAcct.getNumYears();
    // Out-of-range years are clamped to the last entry: a stored 60 selects index 50, which is
    // "50".
    if (numYears < numYearsChoice.getItemCount())
      numYearsChoice.setSelectedIndex(secAcct.getNumYears());
    else
      numYearsChoice.setSelectedIndex(numYearsChoice.getItemCount() - 1);
    compoundingFrequencyChoice.setSelectedItem(new CompTypeChoice(mdGUI,
								  secAcct.getCompounding()));

    faceValue.setValue(secAcct.getFaceValue());
    maturityDate.setDate(secAcct.getMaturity());
    // The bond type is an index into gov, mun, corp and zero, and the month is an index where 0 is
    // January; saveEdits writes back the same indices.
    bondType.setSelectedIndex(secAcct.getBondType());

    putButton.setSelected(secAcct.getPut());
    callButton.setSelected(!secAcct.getPut());
    optionPriceField.setValue(secAcct.getOptionPrice());
    strikePriceField.setValue(secAcct.getStrikePrice());
    monthChoice.setSelectedIndex(secAcct.getMonth());
    exchangeChoice.setSelectedItem(secAcct.getExchange());
    // An exchange that is not in the list is appended and selected, so a stored value such as
    // "LSE" survives a save; an empty exchange leaves the list as it is.
    if (secAcct.getExchange().length() > 0
        && !secAcct.getExchange().equals(exchangeChoice.getSelectedItem())) {
      exchangeChoice.addItem(secAcct.getExchange());
      exchangeChoice.setSelectedItem(secAcct.getExchange());
    }
    dividendField.setValue(secAcct.getDividend());

    avgCostButton.setSelected(secAcct.getUsesAverageCost());
    lotMatchButton.setSelected(!secAcct.getUsesAverageCost());

    brokerField.setText(secAcct.getBroker());
    phoneField.setText(secAcct.getBrokerPhone());
    commentsField.setText(secAcct.getComment());

    // Selecting the type fires actionPerformed, and the direct call afterwards makes sure the rows
    // and the subtype list match the type even when no window exists yet.
    SecTypeChoice initialChoice =  new SecTypeChoice(mdGUI, secAcct.getSecurityType());
    typeChoice.setSelectedItem(initialChoice);
    securityTypeSelected();
  }

  /**
   * Returns false after an error message when no security is chosen. Otherwise it writes every
   * field, hidden ones included, whatever the type, and returns true.
   */
  public boolean saveEdits() {
    CurrencyType sec = (CurrencyType) securityChoice.getSelectedItem();
    if (sec == null) {
      mdGUI.showErrorMessage(AwtUtil.getFrame(this), mdGUI.getStr("select_or_add_security"));
      return false;
    }

    // The account is always renamed after the chosen security.
    account.setAccountName(sec.getName());
    account.setCurrencyType(sec);
    account.setBroker(brokerField.getText());
    account.setBrokerPhone(phoneField.getText());
    account.setComment(commentsField.getText());
    account.setHideOnHomePage(true);
    SecTypeChoice secTypeChoice = (SecTypeChoice) typeChoice.getSelectedItem();
    account.setSecurityType(secTypeChoice.getValue());
    String subType;
    // index 0 is the "none" entry
    if (_subTypeChoice.getSelectedIndex() <= 0)
        subType = "";
    else
        subType = (String) _subTypeChoice.getSelectedItem();
    account.setSecuritySubType(subType);
    
    account.setDividend(dividendField.getValue());
    account.setExchange((String) exchangeChoice.getSelectedItem());
    account.setUsesAverageCost(avgCostButton.isSelected());
    account.setAPR(aprField.getValue());
    // Stores the combo index, using the same mapping that setSecurity uses to read it.
    account.setNumYears(numYearsChoice.getSelectedIndex());
    CompTypeChoice compTypeChoice = (CompTypeChoice) compoundingFrequencyChoice
	.getSelectedItem();
    account.setCompounding(compTypeChoice.getValue());
    account.setFaceValue(faceValue.getValue());
    account.setMaturity(maturityDate.getDate().getTime());
    account.setBondType(bondType.getSelectedIndex());
    account.setPut(putButton.isSelected());
    account.setOptionPrice(optionPriceField.getValue());
    account.setStrikePrice(strikePriceField.getValue());
    account.setMonth(monthChoice.getSelectedIndex());
    // Adds the account to its parent only after all of its fields have been set.
    invAcct.addSubAccount(account);
    return true;
  }

  public void goneAway() {
    securityListModel.goneAway();
  }

  /**
   * Picks the handler by comparing the event source with the four known components.
   */
  public void actionPerformed(ActionEvent e) {
    Object obj = e.getSource();
    if (obj == typeChoice) {
      securityTypeSelected();

      // Showing or hiding rows changes the preferred size, so the enclosing window is packed
      // again; with no window yet, for example during construction, this step is skipped.
      Window win = SwingUtilities.getWindowAncestor(this);
      if (win != null) {
        win.pack();
        win.setSize(win.getPreferredSize());
      }
    } else if (obj == bondType) {
      // zero-coupon bonds have no interest rate
      if (bondType.getSelectedIndex() == 3) {
	// Index 3 is the zero-coupon entry, so its rate is forced to 0 and locked; choosing another
	// bond type unlocks the field but leaves it at 0.
	aprField.setValue(0.0);
	aprField.setEditable(false);
      } else
	aprField.setEditable(true);
    } else if (obj == newSecurityButton)
      createNewSecurity();
    else if (obj == _editSubTypeButton)
        editSecuritySubtype();
  }

  /**
   * STOCK shows the dividend row; CD shows APR, years and compounding; BOND shows APR, face value,
   * maturity and bond type; OPTION shows the four option rows; MUTUAL and OTHER show none of
   * these.
   */
  private void securityTypeSelected() {
    SecurityType secType = ((SecTypeChoice) typeChoice.getSelectedItem()).getValue();
    divEntry.setVisible(SecurityType.STOCK.equals(secType));
    aprEntry.setVisible(SecurityType.CD.equals(secType) || SecurityType.BOND.equals(secType));
    numYearEntry.setVisible(SecurityType.CD.equals(secType));
    compFreqEntry.setVisible(SecurityType.CD.equals(secType));
    faceValEntry.setVisible(SecurityType.BOND.equals(secType));
    maturityDateEntry.setVisible(SecurityType.BOND.equals(secType));
    bondTypeEntry.setVisible(SecurityType.BOND.equals(secType));
    optionEntry.setVisible(SecurityType.OPTION.equals(secType));
    optionPriceEntry.setVisible(SecurityType.OPTION.equals(secType));
    strikePriceEntry.setVisible(SecurityType.OPTION.equals(secType));
    optionMonthEntry.setVisible(SecurityType.OPTION.equals(secType));
    
    setupSubtypeChoiceFromType(secType);
    // Makes the subtype edit button square, with each side equal to the type combo's minimum
    // height.
    Dimension minSize = typeChoice.getMinimumSize();
    _editSubTypeButton.setPreferredSize(new Dimension(minSize.height, minSize.height));
    
    // Lays the panel out again so that the rows just shown or hidden take effect.
    validate();
  }

  /**
   * Builds a blank security bound to the root currency table and edits it in an OK/Cancel dialog.
   * Cancel discards it, while OK saves it and selects it in the security combo.
   */
  private void createNewSecurity() {
    CurrencyType curr = new CurrencyType(-1,
					 "", "", 1.0, 4, "", "", "",
					 Util.getStrippedDateInt(), 1,
					 rootAccount.getCurrencyTable());
    CurrInfoPanel cip = new CurrInfoPanel(mdGUI.getMain(), curr);
    if (GenericDialog.ANSWER_CANCEL == GenericDialog.showDialog(mdGUI
	.getStr("new_sec_win"), cip, GenericDialog.QUESTION_OK_CANCEL, this, mdGUI.getResources()))
      return;
    cip.saveCurrency();
    securityChoice.setSelectedItem(curr);
  }

  /**
   * Rebuilds the subtype combo as a localized "none" followed by the type's subtypes. It
   * preselects the account's stored subtype if that subtype is in the list, and otherwise index 0.
   * Example: for the list [Growth, Value] and a stored "Value", the combo becomes [none, Growth,
   * Value] with index 2. The selection comes from the account and not from the combo, so switching
   * types discards an unsaved subtype choice.
   */
  private void setupSubtypeChoiceFromType(final SecurityType secType) {
      
      String currentSubType = account.getSecuritySubType();
      List<String> subTypeList = _subTypesManager.getSubTypeList(secType);
              
      String[] subTypeChoices = new String[subTypeList.size()+1];
      subTypeChoices[0] = mdGUI.getStr("none");
      int index = 1;
      int selectedIndex = 0;
      for (String choice: subTypeList) {
          if (currentSubType != null && currentSubType.length() > 0 && currentSubType.equals(choice)) {
              selectedIndex = index;
          }
          subTypeChoices[index] = choice;
          index++;
      }
      _subTypeChoice.setModel(new DefaultComboBoxModel(subTypeChoices));
      _subTypeChoice.setSelectedIndex(selectedIndex);
  }

  /**
   * Opens the subtype editor for the selected type; the result is read as soon as setVisible
   * returns. On OK, the edits are resolved against the root account, stored, saved to preferences
   * and shown in a rebuilt combo. cleanUp runs on both the OK and the cancel path.
   */
  private void editSecuritySubtype() {
      SecurityType secType = ((SecTypeChoice) typeChoice.getSelectedItem()).getValue();
      
      EditStringListDialog dialog = EditSecuritySubtypes.buildSubtypeEditor(mdGUI, null, _subTypesManager, secType);
      dialog.setVisible(true);
      if (dialog.getResult() == OKButtonPanel.ANSWER_OK) {
          List<EditStringListResult> editedList = dialog.getEditedList();
          List<String> newList = EditSecuritySubtypes.processSubtypeEdits(secType, editedList, rootAccount);
          _subTypesManager.setSubTypeList(secType, newList);
          _subTypesManager.save(mdGUI.getPreferences());
          
          setupSubtypeChoiceFromType(secType);
      }
      
      dialog.cleanUp();
  }

}
