package com.pelnovia.apps.md.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A depth-first iterator over an account and all the accounts below it: the account itself
 * comes first, then each sub-account followed by its own sub-accounts, in sub-account order.
 */
public class AccountIterator implements Iterator<Account>
{
  // accounts still to visit; the next one is at the end
  private final ArrayList<Account> pending = new ArrayList<Account>();

  public AccountIterator(Account account) {
    if (account != null) {
      pending.add(account);
    }
  }

  @Override
  public boolean hasNext() {
    return !pending.isEmpty();
  }

  @Override
  public Account next() {
    if (pending.isEmpty()) {
      throw new NoSuchElementException();
    }
    Account acct = pending.remove(pending.size() - 1);
    for (int i = acct.getSubAccountCount() - 1; i >= 0; i--) {
      pending.add(acct.getSubAccount(i));
    }
    return acct;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
