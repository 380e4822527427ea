/*
 * Narrows the expenses graph to income categories, supplying its own name, selector label and
 * title, and returns true from shouldNegate so the base class flips amount signs.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;

import java.awt.event.ActionListener;

import org.jetbrains.annotations.NotNull;

/**
 * <p> Income graph.
 */
public class IncomeGraph extends ExpensesGraph implements ActionListener {

  /**
   * A single shared array is returned on every call.
   */
  private static final Account.AccountType[] INCOME_ACCOUNT_TYPES = new Account.AccountType[]{Account.AccountType.INCOME};

  /** get the name of this extension. */
  @NotNull
  @Override
  public String getName() {
    return strings.graph_top_incomes;
  }

  @Override
  protected Account.AccountType[] getCategoryAccountTypes() {
    return INCOME_ACCOUNT_TYPES;
  }

  @Override
  protected String getSelectCategoriesLabel() {
    return strings.graph_sel_incomes;
  }

  @Override
  protected String getGraphTitle() {
    return strings.graph_income;
  }

  @Override
  protected boolean shouldNegate() {
    return true;
  }
}
