/*
 * Dialog for editing an account's info. It chooses the AccountInfoPanel subclass that matches the
 * account type and stacks a name label, that panel and OK/Cancel buttons in one grid. The
 * OK/Cancel callback saves through the panel, and callers afterwards ask wasCanceled whether the
 * edits were kept.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AssetAccount;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.LiabilityAccount;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AccountInfoWindow extends SecondaryDialog implements OKButtonListener {
  private AccountInfoPanel accountPanel;
  private Account account;
  private PelnoviaGUI mdGUI;
  /**
   * Starts true, so a dialog closed without OK reports canceled.
   */
  private boolean wasCanceled = true;

  public AccountInfoWindow(PelnoviaGUI mdGUI,
                           Account accountToEdit, 
                           Frame callingFrame)
  {
    // Expense and income accounts get the category title; every other type gets the account title.
    super(mdGUI, callingFrame,
            (accountToEdit.getAccountType() != Account.ACCOUNT_TYPE_EXPENSE &&
            accountToEdit.getAccountType() != Account.ACCOUNT_TYPE_INCOME) ?
            UiUtil.getLabelText(mdGUI, "account_info_title") + accountToEdit :
            UiUtil.getLabelText(mdGUI, "category_info_title") + accountToEdit);
    this.mdGUI = mdGUI;

    // Each cast relies on the account type matching the account's class. Any other type leaves the
    // panel null, and the dialog shows only the label and the buttons.
    switch (accountToEdit.getAccountType()) {
      case Account.ACCOUNT_TYPE_ROOT:
        accountPanel = new RootAccountInfoPanel((RootAccount)accountToEdit,
                mdGUI);
        break;
      case Account.ACCOUNT_TYPE_BANK:
        accountPanel = new BankAccountInfoPanel((BankAccount)accountToEdit,
                mdGUI);
        break;
      case Account.ACCOUNT_TYPE_CREDIT_CARD:
        accountPanel = new CCAccountInfoPanel((CreditCardAccount)accountToEdit,
                mdGUI);
        break;
      case Account.ACCOUNT_TYPE_INVESTMENT:
        accountPanel =
            new InvestmentAccountInfoPanel((InvestmentAccount)accountToEdit,
                mdGUI);
        break;
      case Account.ACCOUNT_TYPE_SECURITY:
        accountPanel = new SecurityAccountInfoPanel((SecurityAccount)accountToEdit,
                mdGUI);
        break;
      case Account.ACCOUNT_TYPE_ASSET:
        accountPanel = new AssetAccountInfoPanel((AssetAccount)accountToEdit, mdGUI);
        break;
      case Account.ACCOUNT_TYPE_LIABILITY:
        accountPanel = new LiabilityAccountInfoPanel((LiabilityAccount)accountToEdit,
                mdGUI);
        break;
      case Account.ACCOUNT_TYPE_LOAN:
        accountPanel =
            new LoanAccountInfoPanel((LoanAccount)accountToEdit, mdGUI);
        break;
      case Account.ACCOUNT_TYPE_EXPENSE:
        accountPanel = new ExpenseAccountInfoPanel((ExpenseAccount)accountToEdit,
                mdGUI);
        break;
      case Account.ACCOUNT_TYPE_INCOME:
        accountPanel = new IncomeAccountInfoPanel((IncomeAccount)accountToEdit,
                mdGUI);
        break;
      default:
        accountPanel = null;
        break;
    }
    // Grid rows: 0 holds the name label, 1 the info panel taking all extra space, and 2 the
    // buttons with a 12-pixel top gap.
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(12, 20, 20, 20));
    if (accountPanel != null)
      p.add(accountPanel, GridC.getc(0,1).wxy(1.0f, 1.0f).fillboth());
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
          GridC.getc(0,2).wx(1.0f).fillx().insets(12, 0, 0, 0));
    // Expense and income accounts are labelled as categories here, matching the title choice
    // above.
    p.add(new JLabel(((accountToEdit.getAccountType() == Account.ACCOUNT_TYPE_EXPENSE ||
                       accountToEdit.getAccountType() == Account.ACCOUNT_TYPE_INCOME) ?
                       mdGUI.getStr("category") : mdGUI.getStr("account")) + 
					 ": "+accountToEdit.getAccountName(), JLabel.CENTER), GridC.getc(0, 0).insets(0, 0, 10, 0));
    getContentPane().add(p);
    // Any exception from pack is ignored, and the window is then sized from its preferred size.
    try {
      pack();
    } catch (Exception ex) {
    }
    Dimension pfsz = getPreferredSize();
    // Sizes the window to its preferred size and places it relative to the calling frame.
    AwtUtil.setupWindow(this, pfsz.width, pfsz.height, callingFrame);
  }

  @Override
  public void requestFocus() {
    super.requestFocus();
    // Focus is passed on to the info panel when there is one.
    if (accountPanel != null)
      accountPanel.requestFocus();
  }

  /**
   * OK saves, and if saving fails the dialog stays open with wasCanceled unchanged. Cancel
   * cancels, and other answers are ignored. Without a panel, OK still leaves wasCanceled true.
   */
  public void buttonPressed(int answerNum) {
    if (answerNum == OKButtonPanel.ANSWER_OK) {
      if (accountPanel!=null && !accountPanel.saveAccountInfo())
        return;
      setVisible(false);
      if (accountPanel!=null) {
        wasCanceled = false;
        // goneAway runs only after the dialog is hidden, on both OK and Cancel.
        accountPanel.goneAway();
      }
    } else if (answerNum == OKButtonPanel.ANSWER_CANCEL) {
      wasCanceled = true;
      setVisible(false);
      if (accountPanel!=null) {
        accountPanel.goneAway();
      }
    }
  }

  public boolean wasCanceled() {
    return wasCanceled;
  }

}
