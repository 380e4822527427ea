package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Account subclass that reads its initial date from the "initial_date" parameter.
 */
public class AssetAccount extends Account {
  public long getInitialDate() {
    try {
      // A missing or non-numeric parameter gives 0.
      return Long.parseLong(getParameter("initial_date",null));
    } catch (Exception e) {}
    return 0;
  }

  public void setInitialDate(long date) {
    setParameter("initial_date", Util.stripTimeFromDate(date));
  }

  /**
   * The constructor of an asset.
   *
   * @param name   The account name.
   * @param accountNum The account number.
   * @param currencyType The currency of this account.
   * @param params The parameters of the account.
   * @param children The accounts's children.
   * @param parent The parent account.
   * @param startBalance The starting balance.
   */
  public AssetAccount(
    String name,
    int accountNum,
    CurrencyType currencyType,
    Hashtable params,
    Vector children,
    Account parent,
    long startBalance
  ) {
    super(name, accountNum, ACCOUNT_TYPE_ASSET, currencyType, params, children, parent, startBalance);
  }
}
