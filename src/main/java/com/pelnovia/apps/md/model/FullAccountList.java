package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.AccountFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every account of a data file whose type an AccountFilter allows, in account tree order (depth
 * first, the root left out). It is the set of accounts the filter chooses from.
 */
public class FullAccountList
{
  private final List<Account> accounts = new ArrayList<Account>();

  /**
   * @param root            the data file's root account
   * @param filter          the filter whose allowed types are listed
   * @param includeInactive true to list inactive accounts too
   */
  public FullAccountList(RootAccount root, AccountFilter filter, boolean includeInactive) {
    if (root == null) return;
    for (AccountIterator iter = new AccountIterator(root); iter.hasNext(); ) {
      Account acct = iter.next();
      if (acct.getAccountType() == Account.ACCOUNT_TYPE_ROOT) continue;
      if (!filter.isAllowedType(acct.getAccountType())) continue;
      if (!includeInactive && acct.getAccountOrParentIsInactive()) continue;
      accounts.add(acct);
    }
  }

  /** The listed accounts, in tree order. */
  public List<Account> getFullAccountList() {
    return Collections.unmodifiableList(accounts);
  }

  /** The ids of the listed accounts, in tree order. */
  public Set<Integer> getFullAccountIDs() {
    Set<Integer> ids = new LinkedHashSet<Integer>();
    for (Account acct : accounts) {
      ids.add(acct.getAccountNum());
    }
    return ids;
  }

  /** The ids of the listed accounts of the given type (empty if there are none). */
  public Set<Integer> getAccountsIDsOfType(int accountType) {
    Set<Integer> ids = new HashSet<Integer>();
    for (Account acct : accounts) {
      if (acct.getAccountType() == accountType) {
        ids.add(acct.getAccountNum());
      }
    }
    return ids;
  }

  /** The number of listed accounts. */
  public int getCount() {
    return accounts.size();
  }
}
