/*
 * Renders each list entry, which must be an Account, as its full account name, or as "Unnamed :
 * id=" followed by its UUID when the name is null or blank.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.categories;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * ListCellRenderer for rendering Categories (Accounts of type INCOME and EXPENSE) in a list.
 */
public class CategoryListCellRenderer extends DefaultListCellRenderer {

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus) {
    // The superclass sets the colours, font and default text, and the text is replaced below.
    JLabel jLabel = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
        cellHasFocus);
    // A value that is not an Account throws ClassCastException here.
    Account account = (Account) value;
    setText(getFullAccountName(account));
    // Selected rows keep the superclass's selection background. Unselected expense rows turn red,
    // unselected income rows turn green, and all other rows keep the default.
    if (!isSelected) {
      if (account.getAccountType() == Account.AccountType.EXPENSE) {
        jLabel.setBackground(Colors.RED_FOR_EXPENSE);
      } else if (account.getAccountType() == Account.AccountType.INCOME) {
        jLabel.setBackground(Colors.GREEN_FOR_INCOME);
      }
    }
    return jLabel;
  }

  private String getFullAccountName(Account account) {
    String fullAccountName = account.getFullAccountName();
    if (StringUtil.isNullOrBlank(fullAccountName)) {
      return "Unnamed : id=" + account.getUUID();
    }
    return fullAccountName;
  }
}
