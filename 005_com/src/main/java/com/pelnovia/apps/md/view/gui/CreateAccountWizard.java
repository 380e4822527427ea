/*
 * Runs a two-step dialog for creating an account or category. The first page offers one radio
 * button for each allowed account type. The first press of the OK button builds an account of the
 * chosen type and swaps in the matching info panel; the next press saves through that panel.
 * accountPanel being null marks the first step, and actionPerformed branches on it. Finishing or
 * cancelling hides the dialog and sends the same event to each completion callback, after which
 * getNewAccount gives the account, or null after a cancel.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/** A dialog for creating a new account. This will specialize the interface for the
 account type that is being created. It can be used to create an account or a category. */
public class CreateAccountWizard extends JDialog implements ActionListener
{
  private MDStrings strings;
  private JButton okButton;
  private JButton cancelButton;
  /**
   * Set when a type is chosen, replaced by the panel's edited account on save, and set to null on
   * cancel.
   */
  private Account newAccount = null;
  private ArrayList<ActionListener> completionCallbacks = new ArrayList<ActionListener>();
  /**
   * The choices used when the caller passes null; it holds no EXPENSE or INCOME, so the default
   * dialog is never category-only.
   */
  private Account.AccountType[] availableAccountTypes = 
  {
    Account.AccountType.BANK, 
    Account.AccountType.CREDIT_CARD,
    Account.AccountType.INVESTMENT, 
    Account.AccountType.ASSET,
    Account.AccountType.LIABILITY,
    Account.AccountType.LOAN};

  private JRadioButton[] acctTypeChoices;
  private Account defaultParentAccount;
  /**
   * Null while the type page is shown and non-null once a type is chosen; this decides what the OK
   * button does.
   */
  private AccountInfoPanel accountPanel = null;
  private JPanel containerPanel;
  private PelnoviaGUI mdGUI;
  /**
   * Starts true and stays true only if every available type is EXPENSE or INCOME; an empty array
   * also leaves it true.
   */
  private boolean onlyCategory = true;
  /**
   * Optional preset name; when it is null, a default account name or category name is used
   * instead.
   */
  private final String accountName;

  /**
   * Constructor.  Note that the parent may reference either an Account or 
   * a Category.
   */
  public CreateAccountWizard(Frame parentFrame, Account defaultParent,
                             PelnoviaGUI mdGUI, Account.AccountType[] availAcctTypes) {
    // Passes a null name, so the default name is used.
    this(parentFrame, defaultParent, mdGUI, null, availAcctTypes);
  }
  
  /**
   * Constructor.  Note that the parent may reference either an Account or 
   * a Category.
   */
  public CreateAccountWizard(Frame parentFrame, Account defaultParent,
                             PelnoviaGUI mdGUI, String accountName, Account.AccountType[] availAcctTypes) {
    super(parentFrame, mdGUI.getStr("create_acct"));
    this.accountName = accountName;
    this.mdGUI = mdGUI;
    strings = mdGUI.getStrings();

    // A non-null array replaces the defaults and is used exactly as given.
    if(availAcctTypes != null) {
      availableAccountTypes = availAcctTypes;
    }

    // Any type other than EXPENSE or INCOME clears onlyCategory. For example, {EXPENSE, INCOME}
    // keeps it true and retitles the dialog, while {EXPENSE, BANK} does not.
    for (Account.AccountType acctType : availableAccountTypes) {
      switch (acctType) {
        case EXPENSE:
        case INCOME:
          continue;
        default:
          onlyCategory = false;
          break;
      }
    }       
    // update our title to reference new category/account
    if(onlyCategory) {
      setTitle(mdGUI.getStr("new_category"));
    }

    defaultParentAccount = defaultParent;
    containerPanel = new JPanel(new BorderLayout());
    final JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    final JPanel buttonPanel = new JPanel(new GridBagLayout());

    mainPanel.add(containerPanel, BorderLayout.CENTER);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // Labelled Next until a type is chosen; accountTypeSelected then relabels it OK.
    okButton     = new JButton(mdGUI.getStr("next") + " >");
    cancelButton = new JButton(mdGUI.getStr("cancel"));

    final JPanel acctTypePanel = new JPanel(new GridBagLayout());

    acctTypePanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    acctTypeChoices = new JRadioButton[availableAccountTypes.length];

    int x = 0;
    int y = 0;

    ButtonGroup bg = new ButtonGroup();
    
    acctTypePanel.add(new JLabel(mdGUI.getStr("select_acct_type"), 
                                 JLabel.CENTER),
                      GridC.getc().xy(x, y++).wx(1.0f).center().insets(0,0,20,0));

    // Adds one radio button per type in array order, with the first pre-selected; the ButtonGroup
    // keeps exactly one selected, and the index i matches back into availableAccountTypes.
    for (int i = 0; i < availableAccountTypes.length; i++) {
      acctTypeChoices[i] = PelnoviaLAF.fixForMac(new JRadioButton(
              mdGUI.getResources().getShortAccountType(availableAccountTypes[i]),
              i == 0));
      bg.add(acctTypeChoices[i]);
      acctTypePanel.add(acctTypeChoices[i], 
                        GridC.getc().xy(x, y++).wx(1.0f).fillx().insets(0,0,8,0));
    }

    y++;

    x = 0; 
    containerPanel.add(acctTypePanel);

    buttonPanel.add(Box.createHorizontalStrut(40), 
                    GridC.getc().xy(0,0).wx(1.0f));
    buttonPanel.add(cancelButton, GridC.getc().xy(1,0).insets(0,0,0,30));
    buttonPanel.add(okButton, GridC.getc().xy(2,0));

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    AwtUtil.setupWindow(this, parentFrame);
  }

  /**
   * Adds a callback to be notified when the creation of an account is completed.
   * This allows clients of the CreateAccountWizard to do more fun things with the
   * newly-created account.
   */
  public void addCompletionCallback(ActionListener callback) {
    // Null callbacks are ignored; duplicates are kept and each one is notified.
    if (callback != null) {
      completionCallbacks.add(callback);
    }
  }

  private void accountTypeSelected() {

    // Falls back to the first type if no button reports being selected.
    Account.AccountType selectedAccountType = availableAccountTypes[0];
    for (int i = 0; i < acctTypeChoices.length; i++) {
      if (acctTypeChoices[i].isSelected()) {
        selectedAccountType = availableAccountTypes[i];
        break;
      }
    }

    accountPanel = null;

    // The book, currency and parent all come from the default parent, so defaultParent must be
    // non-null here.
    AccountBook book = defaultParentAccount.getBook();
    CurrencyTable ctable = book.getCurrencies();
    CurrencyType baseCurr = ctable.getBaseType();
    // New accounts go under the book's root unless a case below picks the default parent.
    Account parentAccount = book.getRootAccount();
    // The preset name wins; otherwise categories and accounts get different default names.
    String name = accountName != null ? accountName : selectedAccountType.isCategory() ? strings.new_category_name : strings.new_account_name;

    // make new account / category
    switch(selectedAccountType) {
      case EXPENSE:
        // EXPENSE, INCOME, ASSET and LIABILITY nest under the default parent only when it has the
        // same type; BANK, INVESTMENT, CREDIT_CARD and LOAN always go under the root. For example,
        // choosing ASSET with an ASSET default parent makes a sub-account of that parent.
        if(defaultParentAccount.getAccountType() == selectedAccountType)
          parentAccount = defaultParentAccount;
        newAccount = Legacy.makeAccount(
                           book, 
                           name,
                           -1,
                           Account.AccountType.EXPENSE, 
                           baseCurr, 
                           null, 
                           null, 
                           parentAccount, 
                           0);
        accountPanel = new ExpenseIncomeAccountInfoPanel(newAccount, mdGUI,
                                                         true);
        break;
      case INCOME:
        if(defaultParentAccount.getAccountType() == selectedAccountType)
          parentAccount = defaultParentAccount;
        newAccount = Legacy.makeAccount(
                           book, 
                           name, 
                           -1, 
                           Account.AccountType.INCOME, 
                           baseCurr, 
                           null, 
                           null, 
                           parentAccount, 
                           0);
        accountPanel = new ExpenseIncomeAccountInfoPanel(newAccount, mdGUI,
                                                         true);
        break;
      // Bank accounts use their own factory; the other types go through makeAccount.
      case BANK:
        newAccount = 
          Legacy.makeBankAccount(book, name, -1, baseCurr, 
                                 null, null, parentAccount, 0);
        accountPanel = new BankAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case INVESTMENT:
        newAccount =
          Legacy.makeAccount(book, name, -1, 
                             Account.AccountType.INVESTMENT, baseCurr,
                             null, null, parentAccount, 0);
        accountPanel = new InvestmentAccountInfoPanel(newAccount, mdGUI,
                                                      true);
        break;
      case CREDIT_CARD:
        newAccount =
          Legacy.makeAccount(book, name, -1, 
                             selectedAccountType, baseCurr, 
                             null, null, parentAccount, 0);
        accountPanel = new CCAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case ASSET:
        if(defaultParentAccount.getAccountType() == selectedAccountType)
          parentAccount = defaultParentAccount;
        newAccount =
          Legacy.makeAccount(book, name, -1, selectedAccountType,
                             baseCurr, null, null, parentAccount, 0);
        accountPanel = new AssetAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case LIABILITY:
        if(defaultParentAccount.getAccountType() == selectedAccountType)
          parentAccount = defaultParentAccount;
        newAccount =
          Legacy.makeAccount(book, name, -1, selectedAccountType,
                             baseCurr, null, null, parentAccount, 0);
        accountPanel = new LiabilityAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case LOAN:
        newAccount =
          Legacy.makeAccount(book, name, -1, selectedAccountType,
                             baseCurr, null, null, parentAccount, 0);
        accountPanel = new LoanAccountInfoPanel(newAccount, mdGUI, true);
        break;
    // Any other type leaves the panel null, so the user hears a beep and the dialog stays on the
    // type page.
    default:
      accountPanel = null;
    }
    
    if (accountPanel != null) {
      String title;
      // The title prefix is the category wording for EXPENSE and INCOME and the account wording
      // otherwise, followed by the short type name.
      switch (newAccount.getAccountType())
        {
        case EXPENSE:
        case INCOME:
          title = strings.create_cat;
          break;
      default:
        title = strings.create_acct;
        break;
      }
      setTitle(title + ": " + mdGUI.getResources().getShortAccountType
               (selectedAccountType));
      
      // first remove any components that may have been previously added
      containerPanel.removeAll();

      
      // add our panel and resize
      accountPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
      containerPanel.add(accountPanel, BorderLayout.CENTER);
      // From here on the OK button saves instead of picking a type.
      okButton.setText(mdGUI.getStr("ok"));
      // Packs the dialog, then sets its size to the new preferred size and revalidates, so it fits
      // the info panel, which can differ in size from the type page.
      pack();
      setSize(getPreferredSize());
      validate();
      containerPanel.validate();
    } else {
      // something has gone awry, beep at the user
      mdGUI.beep();
    }
  }

  /**
   * Returns the new account created by this wizard.  If the process was cancelled
   * then this method will return null.
   */
  public Account getNewAccount() {
    // Null before a type is chosen and after a cancel; the account built by the type step, or the
    // panel's edited account after a save.
    return newAccount;
  }

  // notifies any listeners that we're done
  
  private void notifyCallbacks() {
    // Every callback gets one shared event with the command "account_creation_finished" for both
    // finish and cancel; callers tell the two apart through getNewAccount.
    ActionEvent evt = new ActionEvent(this,
                                      ActionEvent.ACTION_FIRST,
                                      "account_creation_finished");
    for (ActionListener l : completionCallbacks) {
      l.actionPerformed(evt);
    }
  }

  // ActionListener interface

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();

    if(src.equals(okButton)) {
      // First we need to determine if we're doing the account type check or
      // the actual account editing
      if (accountPanel == null) {
        // First OK press: builds the account and shows its info panel.
        accountTypeSelected();
      } else if (accountPanel.saveAccountInfo()) {
        // save our account here, since this will actually create a new account
        newAccount = accountPanel.editAccount;
        // Reached only when saveAccountInfo returns true, with newAccount now taken from the
        // panel; on false the dialog stays open for the user to correct the data.
        setVisible(false);
        notifyCallbacks();
      }
    } else if(src.equals(cancelButton)) {
      // Cancel drops any account built by the type step, but the callbacks are still notified.
      newAccount = null;
      setVisible(false);
      notifyCallbacks();
    }
  }
}
