/*
 * Runs a two-step dialog for creating an account or category: the first step shows one radio
 * button per offered type, with the first one preselected, and the second step shows an info panel
 * bound to a freshly built account of the chosen type. The OK button drives both steps through
 * actionPerformed, and whether accountPanel is null is the only thing that says which step is
 * showing. Entering the second step builds newAccount and swaps the panel and button label. The
 * dialog then closes only once the panel's save succeeds or Cancel is pressed.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AssetAccount;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.LiabilityAccount;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class CreateAccountWizard extends SecondaryDialog implements ActionListener {

  private JButton okButton;
  private JButton cancelButton;
  private Frame parentFrame;
  private Account newAccount = null;
  // bank, credit card, investment, asset, liability, loan
  private int[] availableAccountTypes = { Account.ACCOUNT_TYPE_BANK,
                                          Account.ACCOUNT_TYPE_CREDIT_CARD,
                                          Account.ACCOUNT_TYPE_INVESTMENT,
                                          Account.ACCOUNT_TYPE_ASSET,
                                          Account.ACCOUNT_TYPE_LIABILITY,
                                          Account.ACCOUNT_TYPE_LOAN };
  private JRadioButton[] acctTypeChoices;
  private Account defaultParentAccount;
  private AccountInfoPanel accountPanel = null;
  private JPanel containerPanel;
  private PelnoviaGUI mdGUI;
  /**
   * True only when every offered type is expense or income; it switches the dialog title from the
   * account wording to the category wording.
   */
  private boolean wasCancelled = true;
  private boolean onlyCategory = true;
  /**
   * Optional preset name, used only for new expense and income categories; when null the localized
   * default category name is used instead.
   */
  private String accountName;

  /**
   * Constructs a new CreateAccountWizard. By default (null types), this Wizard
   * offers the bank, credit card, investment, asset, liability and loan account
   * types.  If you want to create just expense and income categories, pass
   * the expense (6000) and income (7000) types.
   */
	public CreateAccountWizard(Frame parentFrame,
							             Account defaultParentAccount,
							             PelnoviaGUI mdGUI,
							             int[] availableAccountTypes) {
		this(parentFrame, defaultParentAccount, mdGUI, null, availableAccountTypes);
	}

  public CreateAccountWizard(Frame parentFrame,
                             Account defaultParentAccount,
                             PelnoviaGUI mdGUI,
                             String accountName,
                             int[] availableAccountTypes) {
		super(mdGUI, parentFrame, mdGUI.getStr("create_acct"));
		this.accountName = accountName;
    this.mdGUI = mdGUI;
    this.parentFrame = parentFrame;
    // A null array keeps the six default types above and always counts as a non-category dialog. A
    // non-null array replaces them, and any entry other than expense or income clears
    // onlyCategory. An empty array leaves onlyCategory true.
    if (availableAccountTypes != null) {
      this.availableAccountTypes = availableAccountTypes;
      for (int i = 0; i < availableAccountTypes.length; i++) {
        switch (availableAccountTypes[i]) {
          case Account.ACCOUNT_TYPE_EXPENSE:
          case Account.ACCOUNT_TYPE_INCOME:
            break;
          default:
            onlyCategory = false;
            break;
        }
      }
    } else {
      onlyCategory = false;
    }
    if (onlyCategory) {
      setTitle(mdGUI.getStr("new_category"));
    }

    this.defaultParentAccount = defaultParentAccount;

    // set up container panel
    containerPanel = new JPanel(new BorderLayout());
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    mainPanel.add(containerPanel, BorderLayout.CENTER);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    okButton = new JButton(mdGUI.getStr("next")+" >");
    cancelButton = new JButton(mdGUI.getStr("cancel"));

    // create account choices
    JPanel acctTypePanel = new JPanel(new GridBagLayout());
    acctTypePanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    // Row 0 holds the prompt label, so radio button i lands on grid row i+1. Only the first button
    // starts selected, and the ButtonGroup keeps at most one selected after that.
    acctTypeChoices = new JRadioButton[this.availableAccountTypes.length];
    int x=0, y=0;
    ButtonGroup bg = new ButtonGroup();

    acctTypePanel.add(new JLabel(mdGUI.getStr("select_acct_type"), JLabel.CENTER),
                      GridC.getc().xy(x, y++).wx(1.0f).center().insets(0, 0, 20, 0));
    for (int i = 0; i<this.availableAccountTypes.length; i++) {
      // The label key is built from the numeric type, so a type value N looks up "acct_typeNs";
      // each offered type needs such a resource entry.
      acctTypeChoices[i] = new JRadioButton(mdGUI.getStr("acct_type"+this.availableAccountTypes[i]+"s"), (i==0));
      bg.add(acctTypeChoices[i]);
      acctTypePanel.add(acctTypeChoices[i], GridC.getc().xy(x, y++).wx(1.0f).fillx().insets(0,0,8,0));
    }

    // The values of x and y are not read after these lines.
    y++;
    x = 0;

    containerPanel.add(acctTypePanel);

    buttonPanel.add(Box.createHorizontalStrut(40),
                    GridC.getc().xy(0, 0).wx(1.0f));
    buttonPanel.add(cancelButton, GridC.getc().xy(1, 0).insets(0, 0, 0, 30));
    buttonPanel.add(okButton, GridC.getc().xy(2, 0));

    // Both buttons share this dialog as listener, and actionPerformed tells them apart by event
    // source.
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    AwtUtil.setupWindow(this, parentFrame);
  }

  private void accountTypeSelected() {
    // Falls back to the first offered type if no radio button reports as selected. Otherwise the
    // first selected button in array order wins.
    int selectedAccountType = availableAccountTypes[0];  // first available type by default
    for (int i=0; i<acctTypeChoices.length; i++) {
      if (acctTypeChoices[i].isSelected()) {
        selectedAccountType = availableAccountTypes[i];
        break;
      }
    }

    accountPanel = null;
    RootAccount rootAcct = defaultParentAccount.getRootAccount();
    CurrencyTable ctable = rootAcct.getCurrencyTable();
    CurrencyType baseCurr = ctable.getBaseType();
    // New accounts go under the root account unless a case below moves them. Only asset,
    // liability, expense and income nest under defaultParentAccount, and then only when that
    // parent has exactly the same type. Bank, credit card, investment and loan always hang off the
    // root.
    Account parentAccount = rootAcct;
    String name = "";
    switch (selectedAccountType) {
      case Account.ACCOUNT_TYPE_BANK:
        // Every account type uses the localized default account name, the root's base currency,
        // and the same fixed -1 and 0L arguments. Only categories take a caller-supplied name.
        newAccount =
          new BankAccount(mdGUI.getStr("new_account_name"), -1, baseCurr,
                          null, null, parentAccount, 0L);
        accountPanel = new BankAccountInfoPanel((BankAccount)newAccount, mdGUI);
        break;
      case Account.ACCOUNT_TYPE_CREDIT_CARD:
        newAccount =
          new CreditCardAccount(mdGUI.getStr("new_account_name"), -1, baseCurr,
                                null, null, parentAccount, 0L);
        accountPanel =
          new CCAccountInfoPanel((CreditCardAccount)newAccount, mdGUI);
        break;
      case Account.ACCOUNT_TYPE_INVESTMENT:
        newAccount =
          new InvestmentAccount(mdGUI.getStr("new_account_name"), -1, baseCurr,
                                null, null, parentAccount, 0L);
        accountPanel =
          new InvestmentAccountInfoPanel((InvestmentAccount)newAccount, mdGUI);
        break;
      case Account.ACCOUNT_TYPE_ASSET:
        if (defaultParentAccount.getAccountType() == selectedAccountType) {
          parentAccount = defaultParentAccount;
        }
        newAccount =
          new AssetAccount(mdGUI.getStr("new_account_name"), -1, baseCurr,
                           null, null, parentAccount, 0L);
        accountPanel =
          new AssetAccountInfoPanel((AssetAccount)newAccount, mdGUI);
        break;
      case Account.ACCOUNT_TYPE_LIABILITY:
        if (defaultParentAccount.getAccountType() == selectedAccountType) {
          parentAccount = defaultParentAccount;
        }
        newAccount =
          new LiabilityAccount(mdGUI.getStr("new_account_name"), -1, baseCurr,
                            null, null, parentAccount, 0L);
        accountPanel =
          new LiabilityAccountInfoPanel((LiabilityAccount)newAccount, mdGUI);
        break;
      case Account.ACCOUNT_TYPE_LOAN:
        newAccount =
          new LoanAccount(mdGUI.getStr("new_account_name"), -1, baseCurr,
                          null, null, parentAccount, 0L);
        accountPanel =
          new LoanAccountInfoPanel((LoanAccount)newAccount, mdGUI);
        break;
      case Account.ACCOUNT_TYPE_EXPENSE:
        if (defaultParentAccount.getAccountType() == selectedAccountType) {
          parentAccount = defaultParentAccount;
        }
          name = accountName != null ? accountName : mdGUI.getStr("new_category_name");
        // Categories use a constructor without the trailing long argument that the account types
        // pass.
        newAccount =
          new ExpenseAccount(name, -1, baseCurr, null, null, parentAccount);
        accountPanel =
          new ExpenseAccountInfoPanel((ExpenseAccount)newAccount, mdGUI);
        break;
      case Account.ACCOUNT_TYPE_INCOME:
        if (defaultParentAccount.getAccountType() == selectedAccountType) {
          parentAccount = defaultParentAccount;
        }
          name = accountName != null ? accountName : mdGUI.getStr("new_category_name");
        newAccount =
          new IncomeAccount(name, -1, baseCurr, null, null, parentAccount);
        accountPanel =
          new IncomeAccountInfoPanel((IncomeAccount)newAccount, mdGUI);
        break;
      default:
        // A type with no case here leaves newAccount as it was and gets no panel. The else branch
        // below then beeps and the dialog stays on the type-selection step.
        accountPanel = null;
        break;
    }

    if (accountPanel != null) {
      String title;
      // The title word depends on the built account's own type: for example, an income category
      // gets "create_cat" plus its type label, while a loan gets "create_acct".
      switch (newAccount.getAccountType()) {
        case Account.ACCOUNT_TYPE_EXPENSE:
        case Account.ACCOUNT_TYPE_INCOME:
          title = mdGUI.getStr("create_cat");
          break;
        default:
          title = mdGUI.getStr("create_acct");
          break;
      }
      setTitle(title + ": "+mdGUI.getStr("acct_type"+selectedAccountType+"s"));
      // Replaces the radio-button panel with the info panel. From here on accountPanel is
      // non-null, so the next OK press saves instead of rebuilding. The button now reads "ok"
      // instead of "next".
      containerPanel.removeAll();
      accountPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
      containerPanel.add(accountPanel, BorderLayout.CENTER);
      okButton.setText(mdGUI.getStr("ok"));
      // The second step is a different size from the first, so the dialog is repacked to the new
      // panel's preferred size and laid out again.
      pack();
      setSize(getPreferredSize());
      validate();
      containerPanel.validate();
    } else {
      mdGUI.beep();
    }
  }

  /**
   * Returns whatever account was built when the second step opened, or null if that step was never
   * reached. It is set before any save runs.
   */
  public Account getNewAccount() {
    return newAccount;
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == okButton) {
      // Still on the first step, so OK means "next": build the account and show its panel.
      if (accountPanel == null) {
        accountTypeSelected();
      } else {
        // The dialog stays open when the panel reports that saving failed, so the user can correct
        // the input.
        if (accountPanel.saveAccountInfo()) {
          goAwayNow();
        }
      }
    } else if (src == cancelButton) {
      goAwayNow();
    }
  }

  /** overridden to tell the panel that we've gone away */
  @Override
  public void goneAway() {
    // The panel only exists after the first step, so nothing is forwarded if the dialog closes
    // while still on type selection.
    if (accountPanel != null) { accountPanel.goneAway(); }
  }
}
