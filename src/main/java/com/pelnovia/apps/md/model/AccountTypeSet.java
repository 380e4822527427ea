package com.pelnovia.apps.md.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of account types (the ACCOUNT_TYPE_* numbers of Account).
 */
public class AccountTypeSet {

  private final Set<Integer> types = new HashSet<Integer>();

  public void addType(int accountType) {
    types.add(accountType);
  }

  public boolean includesType(int accountType) {
    return types.contains(accountType);
  }
}
