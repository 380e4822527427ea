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
    Util.stripTimeFromDate(date);
  }

  /**
   * The constructor of an asset.
   *
   * @param name   The account name.
   * @param type   The Account<code>.ACCT_TYPE_*</code> type.
   * @param currencyType The currency of this account.
   * @param params The parameters of the account.
   * @param children The accounts's children.
   * @param parent The parent account.
   * @param id     The account id.
   */
  public AssetAccount(
    String name,
    int type,
    CurrencyType currencyType,
    Hashtable params,
    Vector children,
    Account parent,
    long id
  ) {
    super(name, type, 4300, currencyType, params, children, parent, id);
  }
}
