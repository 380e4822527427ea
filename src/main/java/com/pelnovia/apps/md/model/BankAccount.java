/*
 * An account of the bank type whose bank name and account number are kept as string parameters
 * through the inherited getParameter and setParameter calls. An unset parameter reads back as the
 * empty string.
 */
package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Vector;

public class BankAccount extends Account {

  public String getBankName() {
    return(getParameter("bank_name", ""));
  }

  public void setBankName(String str) {
    // String.valueOf turns a null argument into the text "null", so the parameter is never stored
    // as null.
    setParameter("bank_name", String.valueOf(str));
  }

  public String getBankAccountNumber() {
    return(getParameter("bank_account_number", ""));
  }

  public void setBankAccountNumber(String str) {
    setParameter("bank_account_number", String.valueOf(str));
  }

  public BankAccount(String name,
                 int accountNumber,
                 CurrencyType currencyType,
                 Hashtable parameters,
                 Vector subAccounts,
                 Account parentAccount,
                 long startBalance) {

    // Only the account type is fixed here, to ACCOUNT_TYPE_BANK; every other argument passes to
    // Account unchanged.
    super(name, accountNumber, ACCOUNT_TYPE_BANK, currencyType, parameters,
          subAccounts, parentAccount, startBalance);
  }
}
