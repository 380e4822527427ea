package com.pelnovia.apps.md.view.gui.moneyforesight.categories;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Model class that holds category selection information, corresponding to the
 * selection choices in {@link CategorySelectionDialog}.
 */
public final class CategorySelection {

  /**
   * Ids may remain here after their account becomes inactive. included() and excluded() filter
   * such accounts out.
   */
  private final Set<String> includedCategoryIds = new HashSet<>();
  private final AccountHelper accountHelper;
  private final Predicate<Account> includedCategoryId =
      acct -> includedCategoryIds.contains(acct.getUUID());
  private final Predicate<Account> isActive = acct -> !acct.getAccountIsInactive();
  private final Predicate<Account> isIncome =
      acct -> acct.getAccountType() == Account.AccountType.INCOME;
  private final Predicate<Account> isExpense =
      acct -> acct.getAccountType() == Account.AccountType.EXPENSE;

  public CategorySelection(AccountHelper accountHelper) {
    NullArgumentException.throwIfNull(accountHelper, "accountHelper");
    this.accountHelper = accountHelper;

    // A new selection starts with every active income and expense category included.
    includeEverything();
  }

  /**
   * Include all active Accounts of AccountType INCOME or EXPENSE in the selection.
   */
  public void includeEverything() {
    // Adds to the current ids without clearing them, so previously included ids stay.
    accountHelper.getAccountStream(isActive.and(isIncome.or(isExpense)))
        .forEach(acct -> includedCategoryIds.add(acct.getUUID()));
  }

  /**
   * @return List of all accounts of AccountType INCOME or EXPENSE that meet the criteria to be
   * included in the selection.
   */
  public List<Account> included() {
    // Together with excluded(), this splits the active income and expense categories into two
    // disjoint lists.
    return accountHelper
        .getAccounts(includedCategoryId
            .and(isActive)
            .and(isExpense.or(isIncome)));
  }

  /**
   * @return List of all accounts of types INCOME or EXPENSE that meet the criteria to be
   * excluded from the selection.
   */
  public List<Account> excluded() {
    return accountHelper
        .getAccounts(includedCategoryId
            .negate()
            .and(isActive)
            .and(isExpense.or(isIncome)));
  }

  /**
   * Replaces the whole set. A null argument gives an empty selection, after which excluded()
   * returns every active category.
   */
  public void setIncludedCategoryIds(Set<String> includedCategoryIds) {
    this.includedCategoryIds.clear();
    if (includedCategoryIds != null) {
      this.includedCategoryIds.addAll(includedCategoryIds);
    }
  }

  /**
   * @return List (a copy) of the category ids that are included in the selection.
   */
  public List<String> getIncludedCategoryIds() {
    // The order is unspecified because the ids come from a HashSet.
    return new ArrayList<>(includedCategoryIds);
  }
}
